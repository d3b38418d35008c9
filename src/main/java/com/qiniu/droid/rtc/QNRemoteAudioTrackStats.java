package com.qiniu.droid.rtc;

/**
 * The uplink values are those the publisher reported in its QoS message; the downlink values are
 * measured on the subscribed track.
 */
public class QNRemoteAudioTrackStats {
    private final int mUplinkRTT;
    private final int mUplinkLostRate;
    private final int mDownlinkBitrate;
    private final int mDownlinkLostRate;

    public QNRemoteAudioTrackStats(int uplinkRTT, int uplinkLostRate, int downlinkBitrate, int downlinkLostRate) {
        mUplinkRTT = uplinkRTT;
        mUplinkLostRate = uplinkLostRate;
        mDownlinkBitrate = downlinkBitrate;
        mDownlinkLostRate = downlinkLostRate;
    }

    public int getUplinkRTT() {
        return mUplinkRTT;
    }

    public int getUplinkLostRate() {
        return mUplinkLostRate;
    }

    public int getDownlinkBitrate() {
        return mDownlinkBitrate;
    }

    public int getDownlinkLostRate() {
        return mDownlinkLostRate;
    }
}
