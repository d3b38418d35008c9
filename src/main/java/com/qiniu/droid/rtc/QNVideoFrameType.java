/*
 * Lists the frame formats a video frame listener can be told of.
 */
package com.qiniu.droid.rtc;

public enum QNVideoFrameType {
    YUV_NV21
}
