package com.qiniu.droid.rtc;

/**
 * Size, frame rate and bitrate (kbps) a local video track is sent with.
 */
public class QNVideoEncoderConfig {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;
    private final int mBitrate;

    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mBitrate = bitrate;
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

    public int getBitrate() {
        return mBitrate;
    }
}
