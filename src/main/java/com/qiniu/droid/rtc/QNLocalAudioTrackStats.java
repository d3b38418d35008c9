/*
 * Immutable snapshot of a local audio track's uplink bitrate, stored as given.
 */
package com.qiniu.droid.rtc;

public class QNLocalAudioTrackStats {
    private final int mUplinkBitrate;

    public QNLocalAudioTrackStats(int uplinkBitrate) {
        mUplinkBitrate = uplinkBitrate;
    }

    public int getUplinkBitrate() {
        return mUplinkBitrate;
    }
}
