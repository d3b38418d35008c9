/*
 * Callbacks a transport uses to report connection, publish and subscribe outcomes for lists of
 * tracks, statistics, incoming media tracks and errors to the room. The base Transport calls
 * onTransportConnected and onMediaTrack from the peer-connection observer, and calls the stats
 * callbacks and onError from its own thread or from WebRTC callbacks.
 */
package com.qiniu.droid.rtc.transport;

import com.qiniu.droid.rtc.base.LocalTrackBase;
import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.track2.RemoteTrack;

import java.util.List;

import org.webrtc.MediaStreamTrack;

/**
 * What the publish and subscribe transports report to the room.
 */
public interface TransportListener {
    /**
     * The id is the one Transport.getId() returns.
     */
    void onTransportConnected(String transportId);

    void onLocalTracksPublished(List<LocalTrackBase> tracks);

    void onLocalTracksUnpublished(List<LocalTrackBase> tracks);

    void onLocalTracksMuted(List<LocalTrackBase> tracks);

    void onLocalTracksPublishFailed(List<LocalTrackBase> tracks);

    void onRemoteTracksSubscribed(List<RemoteTrack> tracks);

    void onRemoteTracksUnsubscribed(List<RemoteTrack> tracks);

    void onTrackStats(TrackStats stats);

    /**
     * Only a publishing transport calls this, once per poll.
     */
    void onLocalStats(List<TrackStats> stats);

    void onAudioStats(List<TrackStats> stats);

    void onVideoStats(List<TrackStats> stats);

    /**
     * trackId is the WebRTC track's own id.
     */
    void onMediaTrack(String trackId, MediaStreamTrack track);

    /**
     * SDP creation and set failures arrive with code 21005.
     */
    void onError(RtcResult error);
}
