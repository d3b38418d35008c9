/*
 * Publishes local tracks over the PUB_PC peer connection. Two maps keyed by track ID hold the
 * state. senders is filled as soon as a track is added to the connection; published is filled only
 * once the server accepts pub-tracks. Between those two steps a track has a sender but is not
 * published: publish skips it, while unpublish and mute ignore it. Each operation runs its body
 * through execute, signals the server with request, and reports the reply's outcome through the
 * listener.
 */
package com.qiniu.droid.rtc.transport;

import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.base.LocalTrackBase;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.TrackLayer;
import com.qiniu.droid.rtc.signal.SignalService;
import com.qiniu.droid.rtc.signal.SignalType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;

/**
 * Sends this client's tracks: pub-tracks, unpub-tracks and mute-tracks, SEI on the tracks'
 * senders, and the local statistics every second.
 */
public class PublishTransport extends Transport {
    /**
     * Tracks the server has accepted; statsTracks also hands this map to the statistics code.
     */
    private final Map<String, LocalTrackBase> published = new ConcurrentHashMap<>();
    /**
     * One sender per track ID, put when the track is added to the connection and before the server
     * answers. It is removed on a refusal or on unpublish.
     */
    private final Map<String, RtpSender> senders = new ConcurrentHashMap<>();
    /**
     * A value of zero or below means no cap or no default, in which case publishItem sends no
     * kbps. setBitrateLimits replaces all three values together.
     */
    private long maxVideoKbps = -1;
    private long defaultAudioKbps = -1;
    private long defaultVideoKbps = -1;

    public PublishTransport(SignalService signaling, TransportListener listener, String serverRtpCaps, PeerConnectionFactory factory) {
        super(signaling, listener, factory);
    }

    @Override
    SignalType negotiateType() {
        return SignalType.PUB_PC;
    }

    public void setBitrateLimits(long maxVideoKbps, long defaultAudioKbps, long defaultVideoKbps) {
        this.maxVideoKbps = maxVideoKbps;
        this.defaultAudioKbps = defaultAudioKbps;
        this.defaultVideoKbps = defaultVideoKbps;
    }

    @Override
    Map<String, LocalTrackBase> statsTracks() {
        return published;
    }

    public Collection<LocalTrackBase> getLocalTracks() {
        return new ArrayList<>(published.values());
    }

    /**
     * Tracks already published are skipped; on a refusal the tracks are reported as failed and
     * the callback gets the server's code.
     */
    public void publish(List<LocalTrackBase> tracks, String reason, QNPublishResultCallback callback) {
        execute(() -> {
            Logger.info(tag, "publish " + tracks + " by " + reason);
            List<LocalTrackBase> added = new ArrayList<>();
            JSONArray items = new JSONArray();
            for (LocalTrackBase track : tracks) {
                // Checked against senders, not published, so a track still waiting for the
                // server's answer is not added to the connection twice.
                if (senders.containsKey(track.getTrackID())) {
                    continue;
                }
                // The track's user ID is passed as the single stream ID.
                senders.put(track.getTrackID(), pc.addTrack(track.getMediaTrack(), Collections.singletonList(track.getUserID())));
                added.add(track);
                items.put(publishItem(track));
            }
            // If nothing is new (an empty list, or every track already has a sender), the callback
            // reports success at once without asking the server.
            if (added.isEmpty()) {
                if (callback != null) {
                    callback.onPublished();
                }
                return;
            }
            request(SignalType.PUB_TRACKS, tracksPayload(items), (result, data) -> {
                if (result.isSuccess()) {
                    for (LocalTrackBase track : added) {
                        published.put(track.getTrackID(), track);
                    }
                    listener.onLocalTracksPublished(added);
                    if (callback != null) {
                        callback.onPublished();
                    }
                } else {
                    // On a refusal, each new track's sender is taken out of the connection and the
                    // map, so senders matches the connection again.
                    for (LocalTrackBase track : added) {
                        pc.removeTrack(senders.remove(track.getTrackID()));
                    }
                    listener.onLocalTracksPublishFailed(added);
                    if (callback != null) {
                        callback.onError(result.getCode(), result.getMessage());
                    }
                }
            });
        });
    }

    public void unpublish(List<LocalTrackBase> tracks, String reason) {
        execute(() -> {
            Logger.info(tag, "unpublish " + tracks + " by " + reason);
            List<LocalTrackBase> removed = new ArrayList<>();
            JSONArray items = new JSONArray();
            for (LocalTrackBase track : tracks) {
                // Only accepted tracks count. A track whose pub-tracks reply is still pending is
                // not yet in published, so it is left alone.
                if (published.remove(track.getTrackID()) != null) {
                    // The sender is removed locally before the server is told.
                    pc.removeTrack(senders.remove(track.getTrackID()));
                    removed.add(track);
                    items.put(trackItem(track));
                }
            }
            if (!removed.isEmpty()) {
                // The listener hears of the unpublish on any reply, success or not, because the
                // local removal has already happened.
                request(SignalType.UNPUB_TRACKS, tracksPayload(items), (result, data) -> listener.onLocalTracksUnpublished(removed));
            }
        });
    }

    public void mute(List<LocalTrackBase> tracks) {
        execute(() -> {
            List<LocalTrackBase> muted = new ArrayList<>();
            JSONArray items = new JSONArray();
            for (LocalTrackBase track : tracks) {
                // Only accepted tracks are sent. Each item carries the track's current mute flag,
                // so one call can mute some tracks and unmute others.
                if (published.containsKey(track.getTrackID())) {
                    JSONObject item = trackItem(track);
                    JsonUtil.put(item, "muted", track.isMuted());
                    items.put(item);
                    muted.add(track);
                }
            }
            if (!muted.isEmpty()) {
                request(SignalType.MUTE_TRACKS, tracksPayload(items), (result, data) -> {
                    // A failed reply ends here without any listener call.
                    if (result.isSuccess()) {
                        listener.onLocalTracksMuted(muted);
                    }
                });
            }
        });
    }

    public void sendSei(List<LocalTrackBase> tracks, String message, byte[] data, int repeatCount) {
        execute(() -> {
            for (LocalTrackBase track : tracks) {
                RtpSender sender = senders.get(track.getTrackID());
                // Any track that has a sender gets SEI, even one the server has not yet accepted.
                // Tracks without a sender are logged and skipped, and the rest still get the SEI.
                if (sender == null) {
                    Logger.warn(tag, "sendSei: track " + track.getTrackID() + " is not published");
                    continue;
                }
                sender.insertSei(message, data, repeatCount);
            }
        });
    }

    private JSONObject publishItem(LocalTrackBase track) {
        JSONObject item = trackItem(track);
        JsonUtil.put(item, "kind", track.isAudio() ? "audio" : "video");
        JsonUtil.put(item, "tag", track.getTag());
        JsonUtil.put(item, "master", track.isMaster());
        JsonUtil.put(item, "muted", track.isMuted());
        // The cap applies to video only. Defaults of 0, 2000 and 800 with a 1500 cap give 1500,
        // 1500 and 800. A result of 0 or below leaves kbps out of the item.
        long kbps = track.isAudio() ? defaultAudioKbps : defaultVideoKbps;
        if (track.isVideo() && maxVideoKbps > 0 && (kbps <= 0 || kbps > maxVideoKbps)) {
            kbps = maxVideoKbps;
        }
        if (kbps > 0) {
            JsonUtil.put(item, "kbps", kbps);
        }
        // Each layer becomes an entry with its profile name in lower case, the form that
        // RemoteTrack.parseProfiles reads back regardless of case.
        if (track.getLayers() != null && !track.getLayers().isEmpty()) {
            JSONArray profiles = new JSONArray();
            for (TrackLayer layer : track.getLayers()) {
                JSONObject profile = new JSONObject();
                JsonUtil.put(profile, "profile", layer.getProfile().name().toLowerCase(Locale.ENGLISH));
                profiles.put(profile);
            }
            JsonUtil.put(item, "profiles", profiles);
        }
        return item;
    }
}
