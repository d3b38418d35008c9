/*
 * Kind of a track: audio or video.
 */
package com.qiniu.droid.rtc;

public enum QNTrackKind {
    AUDIO,
    VIDEO
}
