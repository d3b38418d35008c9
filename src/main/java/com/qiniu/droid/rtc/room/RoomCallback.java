/*
 * Receives a room's events: connection state, remote users coming and going, track publishing,
 * muting and subscription on both sides, and statistics. It also receives messages, kicks,
 * transport readiness, and forward, merge, live streaming and media relay jobs.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.track2.RTCRemoteUser;

import org.webrtc.MediaStreamTrack;

import java.util.List;

public interface RoomCallback {
    void onConnecting();

    void onConnected();

    /**
     * Reports the room closing with an integer code, while onRoomError carries a full RtcResult.
     */
    void onRoomClosed(int errorCode);

    void onRoomError(RtcResult error);

    void onRemoteUserJoined(RTCRemoteUser remoteUser);

    void onRemoteUserLeft(RTCRemoteUser remoteUser);

    void onRemoteUserReconnecting(RTCRemoteUser remoteUser);

    void onRemoteUserReconnected(RTCRemoteUser remoteUser);

    /**
     * Publish, unpublish and mute events carry all the tracks affected at once as a list.
     */
    void onLocalPublished(List<QNTrack> tracks);

    void onLocalPublishFailed(List<QNTrack> tracks);

    void onLocalUnpublished(List<QNTrack> tracks);

    void onLocalMuted(List<QNTrack> tracks);

    void onRemotePublished(String remoteUserId, List<QNTrack> tracks);

    void onRemoteUnpublished(String remoteUserId, List<QNTrack> tracks);

    void onRemoteMuted(String remoteUserId, List<QNTrack> tracks);

    void onSubscribed(String remoteUserId, List<QNTrack> tracks);

    void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> tracks);

    /**
     * Links a track id to the media track that arrived for it.
     */
    void onRemoteMediaTrackAdded(String trackId, MediaStreamTrack mediaStreamTrack);

    void onStatisticsUpdated(TrackStats stats);

    /**
     * Local statistics arrive per track, remote ones as a list.
     */
    void onRemoteStatisticsUpdated(List<TrackStats> statsList);

    void onKickedOut(String userId);

    void onMessageReceived(List<QNCustomMessage> messages);

    void onTransportReady(String transportId);

    void onForwardJobCreated(String jobId);

    void onForwardJobStopped(String jobId);

    void onMergeJobCreated(String jobId);

    void onMergeJobStopped(String jobId);

    void onLiveStreamingError(String jobId, RtcResult error);

    void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state);
}
