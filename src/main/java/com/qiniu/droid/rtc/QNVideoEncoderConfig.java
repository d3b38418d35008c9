package com.qiniu.droid.rtc;

/**
 * Size and frame rate a local video track is sent with.
 */
public class QNVideoEncoderConfig {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;

    /**
     * Values are fixed at construction and stored exactly as given.
     */
    public QNVideoEncoderConfig(int width, int height, int frameRate) {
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
