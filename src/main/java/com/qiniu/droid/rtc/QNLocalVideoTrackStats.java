/*
 * Immutable snapshot of a local video track's uplink frame rate, bitrate, loss rate and frame
 * size, all plain ints stored as given.
 */
package com.qiniu.droid.rtc;

public class QNLocalVideoTrackStats {
    private final int mUplinkFrameRate;
    private final int mUplinkBitrate;
    private final int mUplinkLostRate;
    private final int mWidth;
    private final int mHeight;

    /**
     * Arguments run frame rate, bitrate, lost rate, width, height; because all are int, swapping
     * two of them still compiles.
     */
    public QNLocalVideoTrackStats(int uplinkFrameRate, int uplinkBitrate, int uplinkLostRate,
                                  int width, int height) {
        mUplinkFrameRate = uplinkFrameRate;
        mUplinkBitrate = uplinkBitrate;
        mUplinkLostRate = uplinkLostRate;
        mWidth = width;
        mHeight = height;
    }

    public int getUplinkFrameRate() {
        return mUplinkFrameRate;
    }

    public int getUplinkBitrate() {
        return mUplinkBitrate;
    }

    public int getUplinkLostRate() {
        return mUplinkLostRate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
