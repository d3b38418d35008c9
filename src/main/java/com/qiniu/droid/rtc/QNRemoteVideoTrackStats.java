package com.qiniu.droid.rtc;

/**
 * The uplink values are those the publisher reported in its QoS message; the downlink values are
 * measured on the subscribed track.
 */
public class QNRemoteVideoTrackStats {
    private final int mUplinkRTT;
    private final int mUplinkLostRate;
    private final int mDownlinkFrameRate;
    private final int mDownlinkBitrate;
    private final int mDownlinkLostRate;
    private final int mWidth;
    private final int mHeight;

    public QNRemoteVideoTrackStats(int uplinkRTT, int uplinkLostRate, int downlinkFrameRate, int downlinkBitrate,
                                   int downlinkLostRate, int width, int height) {
        mUplinkRTT = uplinkRTT;
        mUplinkLostRate = uplinkLostRate;
        mDownlinkFrameRate = downlinkFrameRate;
        mDownlinkBitrate = downlinkBitrate;
        mDownlinkLostRate = downlinkLostRate;
        mWidth = width;
        mHeight = height;
    }

    public int getUplinkRTT() {
        return mUplinkRTT;
    }

    public int getUplinkLostRate() {
        return mUplinkLostRate;
    }

    public int getDownlinkFrameRate() {
        return mDownlinkFrameRate;
    }

    public int getDownlinkBitrate() {
        return mDownlinkBitrate;
    }

    public int getDownlinkLostRate() {
        return mDownlinkLostRate;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
