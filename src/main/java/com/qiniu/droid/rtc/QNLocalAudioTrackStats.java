package com.qiniu.droid.rtc;

public class QNLocalAudioTrackStats {
    private final int mUplinkBitrate;
    private final int mUplinkRTT;
    private final int mUplinkLostRate;

    public QNLocalAudioTrackStats(int uplinkBitrate, int uplinkRTT, int uplinkLostRate) {
        mUplinkBitrate = uplinkBitrate;
        mUplinkRTT = uplinkRTT;
        mUplinkLostRate = uplinkLostRate;
    }

    public int getUplinkBitrate() {
        return mUplinkBitrate;
    }

    public int getUplinkRTT() {
        return mUplinkRTT;
    }

    public int getUplinkLostRate() {
        return mUplinkLostRate;
    }
}
