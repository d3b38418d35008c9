/*
 * Three update methods and the StatsProvider getters share five maps guarded by the object lock,
 * and each getter builds fresh maps from the current samples. updateNetworkGrade pairs the given
 * grade with a downlink grade computed from all received samples. It then notifies the listener
 * with the lock released. Grades from QoS messages are kept per user, while each sample map is
 * replaced wholesale whenever an update brings samples for its direction.
 */
package com.qiniu.droid.rtc.quality;

import com.qiniu.droid.rtc.QNLocalAudioTrackStats;
import com.qiniu.droid.rtc.QNLocalVideoTrackStats;
import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNNetworkQuality;
import com.qiniu.droid.rtc.QNNetworkQualityListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrackStats;
import com.qiniu.droid.rtc.QNRemoteVideoTrackStats;
import com.qiniu.droid.rtc.stats.StatsProvider;
import com.qiniu.droid.rtc.stats.TrackStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Keeps the latest statistics the room feeds it: the local grade, the grades in the other users'
 * QoS messages, and the samples of the sent and received tracks, each keyed by track id.
 */
public class NetworkQualityMonitor implements StatsProvider {
    /**
     * Null until set; notifications are skipped while it is null.
     */
    private QNNetworkQualityListener listener;
    /**
     * Holds the last non-null grade per user id. A user whose later stats carry no grade keeps the
     * old one, and no entry is ever removed here.
     */
    private final Map<String, QNNetworkGrade> remoteGrades = new HashMap<>();
    /**
     * Keyed by track id, each list holds every sample of that track from one update; these lists
     * become the per-layer lists of getLocalVideoTrackStats.
     */
    private final Map<String, List<TrackStats>> localVideo = new HashMap<>();
    private final Map<String, List<TrackStats>> localAudio = new HashMap<>();
    private final Map<String, List<TrackStats>> remoteVideo = new HashMap<>();
    private final Map<String, List<TrackStats>> remoteAudio = new HashMap<>();

    @Override
    public synchronized void setNetworkQualityListener(QNNetworkQualityListener listener) {
        this.listener = listener;
    }

    public void updateNetworkGrade(QNNetworkGrade grade) {
        QNNetworkQualityListener target;
        QNNetworkQuality quality;
        synchronized (this) {
            target = listener;
            // Computed under the lock because downlinkGrade reads the sample maps; null covers
            // every remote user.
            quality = new QNNetworkQuality(grade, downlinkGrade(null));
        }
        if (target != null) {
            target.onNetworkQualityNotified(quality);
        }
    }

    public synchronized void updateRemoteStats(List<TrackStats> stats) {
        for (TrackStats stat : stats) {
            // Samples without a grade are skipped so they cannot erase a known grade.
            if (stat.networkGrade != null) {
                remoteGrades.put(stat.userId, stat.networkGrade);
            }
        }
    }

    public synchronized void updateAudioStats(List<TrackStats> stats) {
        update(stats, localAudio, remoteAudio);
    }

    public synchronized void updateVideoStats(List<TrackStats> stats) {
        update(stats, localVideo, remoteVideo);
    }

    @Override
    public synchronized Map<String, QNNetworkQuality> getUserNetworkQuality() {
        Map<String, QNNetworkQuality> result = new HashMap<>();
        for (Map.Entry<String, QNNetworkGrade> entry : remoteGrades.entrySet()) {
            // Only users with a stored grade appear. A user with received samples but no grade is
            // absent, and one with a grade but no samples gets downlink INVALID.
            result.put(entry.getKey(), new QNNetworkQuality(entry.getValue(), downlinkGrade(entry.getKey())));
        }
        return result;
    }

    @Override
    public synchronized Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats() {
        return firstSamples(remoteVideo, stat -> new QNRemoteVideoTrackStats(stat.videoFrameRate, stat.videoBitrate,
                stat.frameWidth, stat.frameHeight));
    }

    @Override
    public synchronized Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats() {
        return firstSamples(remoteAudio, stat -> new QNRemoteAudioTrackStats(stat.audioBitrate));
    }

    @Override
    public synchronized Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats() {
        Map<String, List<QNLocalVideoTrackStats>> result = new HashMap<>();
        for (Map.Entry<String, List<TrackStats>> entry : localVideo.entrySet()) {
            List<QNLocalVideoTrackStats> layers = new ArrayList<>();
            for (TrackStats stat : entry.getValue()) {
                layers.add(new QNLocalVideoTrackStats(stat.videoFrameRate, stat.videoBitrate,
                        stat.videoLostRate, stat.frameWidth, stat.frameHeight));
            }
            result.put(entry.getKey(), layers);
        }
        return result;
    }

    @Override
    public synchronized Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats() {
        return firstSamples(localAudio, stat -> new QNLocalAudioTrackStats(stat.audioBitrate));
    }

    /**
     * Each track's first sample, converted.
     */
    private static <T> Map<String, T> firstSamples(Map<String, List<TrackStats>> samples, Function<TrackStats, T> convert) {
        Map<String, T> result = new HashMap<>();
        for (List<TrackStats> list : samples.values()) {
            // Only element 0 of each list is used. Lists are never empty, because update creates a
            // list only when it adds a sample, and the sample's trackId equals the key.
            result.put(list.get(0).trackId, convert.apply(list.get(0)));
        }
        return result;
    }

    /**
     * A list holds the samples of one transport: the sent ones replace the previous sent samples of
     * this kind, the received ones the previous received samples.
     */
    private static void update(List<TrackStats> stats, Map<String, List<TrackStats>> sent,
                               Map<String, List<TrackStats>> received) {
        Map<String, List<TrackStats>> newSent = new HashMap<>();
        Map<String, List<TrackStats>> newReceived = new HashMap<>();
        for (TrackStats stat : stats) {
            // Samples are grouped by track id, separately for the received and sent sides.
            Map<String, List<TrackStats>> target = isReceived(stat) ? newReceived : newSent;
            if (!target.containsKey(stat.trackId)) {
                target.put(stat.trackId, new ArrayList<>());
            }
            target.get(stat.trackId).add(stat);
        }
        // A side with no samples in this batch keeps its previous map. A side with any samples
        // replaces all old tracks, so a track missing from the batch disappears: an audio batch of
        // only sent stats leaves received audio untouched.
        if (!newSent.isEmpty()) {
            sent.clear();
            sent.putAll(newSent);
        }
        if (!newReceived.isEmpty()) {
            received.clear();
            received.putAll(newReceived);
        }
    }

    private static boolean isReceived(TrackStats stat) {
        // A sample counts as received when its stats map has a bytes_received key; every other
        // sample counts as sent.
        return stat.getStatsMap().containsKey("bytes_received");
    }

    /**
     * The grade of the received tracks (of one user, or of all when userId is null), with the
     * thresholds the room uses for the local grade.
     */
    private QNNetworkGrade downlinkGrade(String userId) {
        int maxRtt = 0;
        int maxLostRate = 0;
        boolean any = false;
        List<List<TrackStats>> all = new ArrayList<>(remoteVideo.values());
        all.addAll(remoteAudio.values());
        for (List<TrackStats> samples : all) {
            for (TrackStats stat : samples) {
                if (userId == null || userId.equals(stat.userId)) {
                    any = true;
                    // The worst values decide: the highest rtt, and the highest of the video and
                    // audio loss rates, across all matching samples.
                    maxRtt = Math.max(maxRtt, stat.rtt);
                    maxLostRate = Math.max(maxLostRate, Math.max(stat.videoLostRate, stat.audioLostRate));
                }
            }
        }
        // No matching samples gives INVALID rather than EXCELLENT.
        if (!any) {
            return QNNetworkGrade.INVALID;
        } else if (maxRtt > 100 || maxLostRate > 9) {
            return QNNetworkGrade.POOR;
        } else if (maxRtt > 80 || maxLostRate > 5) {
            return QNNetworkGrade.FAIR;
        } else if (maxRtt > 40 || maxLostRate > 1) {
            return QNNetworkGrade.GOOD;
        }
        return QNNetworkGrade.EXCELLENT;
    }
}
