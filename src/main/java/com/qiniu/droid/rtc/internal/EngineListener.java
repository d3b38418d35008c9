/*
 * Callbacks through which the engine reports room events. These cover errors and connection-state
 * changes, remote users joining, reconnecting and leaving, and track publish, mute, subscribe and
 * profile changes. They also cover statistics, kick-outs, audio-route changes, custom messages,
 * media-relay state, and the ids of created merge and forward jobs.
 */
package com.qiniu.droid.rtc.internal;

import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.stats.TrackStats;

import java.util.List;

public interface EngineListener {
    void onError(int code, String message);

    /**
     * On a state change the code and message are passed alongside the new state.
     */
    void onConnectionStateChanged(QNConnectionState state, int errorCode, String errorMessage);

    void onRemoteUserJoined(String remoteUserId, String userData);

    void onRemoteUserReconnecting(String remoteUserId);

    void onRemoteUserReconnected(String remoteUserId);

    void onRemoteUserLeft(String remoteUserId);

    void onLocalPublished(List<QNTrack> tracks);

    void onRemotePublished(String remoteUserId, List<QNTrack> tracks);

    void onRemoteUnpublished(String remoteUserId, List<QNTrack> tracks);

    void onRemoteUserMuted(String remoteUserId, List<QNTrack> tracks);

    void onSubscribed(String remoteUserId, List<QNTrack> tracks);

    void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> tracks);

    void onStatisticsUpdated(TrackStats statistics);

    /**
     * Takes a list of stats per call, unlike onStatisticsUpdated, which receives one TrackStats.
     */
    void onRemoteStatisticsUpdated(List<TrackStats> statistics);

    void onKickedOut(String userId);

    void onAudioRouteChanged(QNAudioDevice device);

    void onMessageReceived(QNCustomMessage message);

    void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state);

    void onCreateMergeJobSuccess(String mergeStreamId);

    void onCreateForwardJobSuccess(String forwardJobId);
}
