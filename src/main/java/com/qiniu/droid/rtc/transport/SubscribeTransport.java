/*
 * Subscribes to remote tracks over the SUB_PC peer connection. subscribed, keyed by track ID,
 * gains a track only after the server accepts sub-tracks and loses it as soon as an unsubscribe is
 * sent. Each change runs through execute and request. When a reply carries an sdp answer,
 * applyAnswer is called first, and then the listener is told. removeRemoteTracks is the one path
 * that changes the map without execute or signalling.
 */
package com.qiniu.droid.rtc.transport;

import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.TrackLayer;
import com.qiniu.droid.rtc.signal.SignalService;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.track2.RemoteTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;

/**
 * Receives other users' tracks: sub-tracks, unsub-tracks and set-sub-profile, and the subscribed
 * tracks' statistics every second.
 */
public class SubscribeTransport extends Transport {
    /**
     * Accepted subscriptions; statsTracks also hands this map to the statistics code. A track
     * whose sub-tracks reply is still pending is not in it.
     */
    private final Map<String, RemoteTrack> subscribed = new ConcurrentHashMap<>();

    public SubscribeTransport(SignalService signaling, TransportListener listener, String serverRtpCaps, PeerConnectionFactory factory) {
        super(signaling, listener, factory);
    }

    @Override
    SignalType negotiateType() {
        return SignalType.SUB_PC;
    }

    @Override
    Map<String, RemoteTrack> statsTracks() {
        return subscribed;
    }

    /**
     * Tracks already subscribed are skipped; a refusal reaches the listener as an error. A reply
     * with an "sdp" answer announces the subscribed tracks' media.
     */
    public void subscribe(List<RemoteTrack> tracks, String reason) {
        execute(() -> {
            Logger.info(tag, "subscribe " + tracks + " by " + reason);
            List<RemoteTrack> wanted = new ArrayList<>();
            JSONArray items = new JSONArray();
            for (RemoteTrack track : tracks) {
                // Two checks are needed: subscribed filters out tracks already accepted, and
                // wanted filters out a track listed twice in this call (by RemoteTrack equality).
                if (!subscribed.containsKey(track.getTrackID()) && !wanted.contains(track)) {
                    wanted.add(track);
                    items.put(trackItem(track));
                }
            }
            // If nothing is new, no request is sent and the listener is not called.
            if (wanted.isEmpty()) {
                return;
            }
            request(SignalType.SUB_TRACKS, tracksPayload(items), (result, data) -> {
                if (!result.isSuccess()) {
                    listener.onError(result);
                    return;
                }
                // Tracks enter subscribed before the answer is applied and before the listener
                // hears, so both steps already see them as subscribed.
                for (RemoteTrack track : wanted) {
                    subscribed.put(track.getTrackID(), track);
                }
                if (data.has("sdp")) {
                    applyAnswer(data.optString("sdp"));
                }
                listener.onRemoteTracksSubscribed(wanted);
            });
        });
    }

    /**
     * A reply with an "sdp" answer announces the media of the tracks still subscribed.
     */
    public void unsubscribe(List<RemoteTrack> tracks, String reason) {
        execute(() -> {
            Logger.info(tag, "unsubscribe " + tracks + " by " + reason);
            List<RemoteTrack> removed = new ArrayList<>();
            JSONArray items = new JSONArray();
            for (RemoteTrack track : tracks) {
                // Removed from subscribed before the server answers, so the change takes effect
                // locally at once. A track that is not subscribed is skipped.
                if (subscribed.remove(track.getTrackID()) != null) {
                    removed.add(track);
                    items.put(trackItem(track));
                }
            }
            if (!removed.isEmpty()) {
                request(SignalType.UNSUB_TRACKS, tracksPayload(items), (result, data) -> {
                    // There is no success check here: the listener hears of the removal on any
                    // reply, and the sdp is applied only if the reply has one.
                    if (data.has("sdp")) {
                        applyAnswer(data.optString("sdp"));
                    }
                    listener.onRemoteTracksUnsubscribed(removed);
                });
            }
        });
    }

    /**
     * For tracks the publisher no longer sends: dropped here without signalling.
     */
    public void removeRemoteTracks(List<RemoteTrack> tracks) {
        for (RemoteTrack track : tracks) {
            // Only tracks that were in subscribed get setSubscribed(false).
            if (subscribed.remove(track.getTrackID()) != null) {
                track.setSubscribed(false);
            }
        }
    }

    /**
     * Asks for each track's selected layer; the server answers the change with
     * on-sub-profile-changed.
     */
    public void updateProfiles(List<RemoteTrack> tracks) {
        execute(() -> {
            JSONArray items = new JSONArray();
            for (RemoteTrack track : tracks) {
                // A null layer list counts as empty. Each selected layer adds its own item, so a
                // track with two selected layers sends two entries.
                for (TrackLayer layer : track.getLayers() == null ? new ArrayList<TrackLayer>() : track.getLayers()) {
                    if (layer.isSelected()) {
                        JSONObject item = trackItem(track);
                        JsonUtil.put(item, "profile", layer.getProfile().name().toLowerCase(Locale.ENGLISH));
                        items.put(item);
                    }
                }
            }
            // If no layer is selected anywhere, nothing is sent. On a reply, only a failure
            // reaches the listener; success has no callback.
            if (items.length() > 0) {
                request(SignalType.SET_SUB_TRACK_PROFILE, tracksPayload(items), (result, data) -> {
                    if (!result.isSuccess()) {
                        listener.onError(result);
                    }
                });
            }
        });
    }
}
