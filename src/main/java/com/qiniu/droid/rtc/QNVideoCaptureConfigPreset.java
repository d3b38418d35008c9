/*
 * Holds a shared, ready-made capture configuration built from 640, 480 and 20.
 */
package com.qiniu.droid.rtc;

public class QNVideoCaptureConfigPreset {
    public static final QNVideoCaptureConfig CAPTURE_640x480 = new QNVideoCaptureConfig(640, 480, 20);
}
