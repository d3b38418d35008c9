/*
 * Immutable capture width, height and frame rate, stored as given; the camera track config
 * defaults to the CAPTURE_640x480 preset.
 */
package com.qiniu.droid.rtc;

public class QNVideoCaptureConfig {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;

    public QNVideoCaptureConfig(int width, int height, int frameRate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameRate() {
        return mFrameRate;
    }
}
