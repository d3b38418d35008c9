/*
 * Immutable downlink frame rate, bitrate and frame size for a remote video track.
 */
package com.qiniu.droid.rtc;

/**
 * Measured on the subscribed track.
 */
public class QNRemoteVideoTrackStats {
    private final int mDownlinkFrameRate;
    private final int mDownlinkBitrate;
    private final int mWidth;
    private final int mHeight;

    /**
     * Order is frame rate, bitrate, width, height; because all are int, a swap still compiles.
     */
    public QNRemoteVideoTrackStats(int downlinkFrameRate, int downlinkBitrate, int width, int height) {
        mDownlinkFrameRate = downlinkFrameRate;
        mDownlinkBitrate = downlinkBitrate;
        mWidth = width;
        mHeight = height;
    }

    public int getDownlinkFrameRate() {
        return mDownlinkFrameRate;
    }

    public int getDownlinkBitrate() {
        return mDownlinkBitrate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
