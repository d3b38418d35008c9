/*
 * Read side of the statistics: one listener for network quality changes, plus snapshots of network
 * quality and per-track stats, each keyed by string. Local video maps each key to a list, so one
 * key can carry several video stats entries.
 */
package com.qiniu.droid.rtc.stats;

import com.qiniu.droid.rtc.QNLocalAudioTrackStats;
import com.qiniu.droid.rtc.QNLocalVideoTrackStats;
import com.qiniu.droid.rtc.QNNetworkQuality;
import com.qiniu.droid.rtc.QNNetworkQualityListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrackStats;
import com.qiniu.droid.rtc.QNRemoteVideoTrackStats;

import java.util.List;
import java.util.Map;

public interface StatsProvider {
    void setNetworkQualityListener(QNNetworkQualityListener listener);

    Map<String, QNNetworkQuality> getUserNetworkQuality();

    Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats();

    Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats();

    Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats();

    Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats();
}
