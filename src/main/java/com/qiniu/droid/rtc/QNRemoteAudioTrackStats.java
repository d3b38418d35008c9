/*
 * Immutable downlink bitrate snapshot for a remote audio track.
 */
package com.qiniu.droid.rtc;

/**
 * Measured on the subscribed track.
 */
public class QNRemoteAudioTrackStats {
    private final int mDownlinkBitrate;

    /**
     * Stored as given, with no unit conversion.
     */
    public QNRemoteAudioTrackStats(int downlinkBitrate) {
        mDownlinkBitrate = downlinkBitrate;
    }

    public int getDownlinkBitrate() {
        return mDownlinkBitrate;
    }
}
