/*
 * Runs one WebRTC peer connection whose offer/answer exchange goes through the signalling service.
 * A subclass supplies the signal type, which names the transport, is the request type for the
 * offer and decides whether statistics are read as publishing or subscribing, and it also supplies
 * the tracks that statistics are matched against. start() queues negotiate() on a dedicated
 * HandlerThread and begins a self-rescheduling one-second stats poll. Signalling replies and stats
 * reports are handed back to that thread with execute(), while the peer-connection observer calls
 * the listener directly. release() sets the released flag, queues dispose() and quits the looper.
 */
package com.qiniu.droid.rtc.transport;

import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.signal.SignalCallback;
import com.qiniu.droid.rtc.signal.SignalService;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.track2.TrackImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * One peer connection to the media server and the signalling that drives it. Everything runs on
 * the transport's own thread: the offer goes out with negotiateType() and the server's answer
 * connects the peer connection. Its tracks' statistics are sampled every second.
 */
public abstract class Transport {
    /**
     * Shared by every transport in the process, so each instance gets a distinct sequence number
     * in its id, e.g. the third transport created ends in "-3" whatever its type.
     */
    private static final AtomicInteger count = new AtomicInteger();
    private static final long STATS_INTERVAL_MS = 1000;
    /**
     * Used both as the log tag and as the HandlerThread's name.
     */
    protected final String tag;
    protected final SignalService signaling;
    protected final TransportListener listener;
    protected final PeerConnection pc;
    private final Handler handler;
    private final String id;
    /**
     * Read on the transport thread each time an offer payload is built, so the value sent is
     * whatever was last set before that negotiation runs.
     */
    private QNRTCSetting.TransportPolicy policy = QNRTCSetting.TransportPolicy.PREFER_UDP;
    /**
     * Volatile because release() can run on another thread while pollStats() reads it on the
     * transport thread.
     */
    private volatile boolean released;

    /**
     * Callback for request(); it is always invoked through execute(), so it runs on the transport
     * thread.
     */
    protected interface Reply {
        void onReply(RtcResult result, JSONObject data);
    }

    /**
     * negotiateType() is called here, while the base class is still being constructed, so a
     * subclass's implementation must not depend on its own instance fields, which are not yet
     * assigned at this point. Each instance starts its own thread here, and that thread runs until
     * release().
     */
    Transport(SignalService signaling, TransportListener listener, PeerConnectionFactory factory) {
        this.signaling = signaling;
        this.listener = listener;
        this.id = negotiateType().getValue() + "-" + count.incrementAndGet();
        this.tag = "RTCTransport-" + id;
        HandlerThread thread = new HandlerThread(tag);
        thread.start();
        handler = new Handler(thread.getLooper());
        pc = factory.createPeerConnection(new PeerConnection.Observer() {
            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                Logger.info(tag, "connection state " + state);
                // Only CONNECTED reaches the listener; every other state, including failures, is
                // only logged.
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    listener.onTransportConnected(id);
                }
            }

            @Override
            public void onAddTrack(RtpReceiver receiver) {
                // The incoming track is keyed by the WebRTC track's own id.
                listener.onMediaTrack(receiver.track().id(), receiver.track());
            }
        });
    }

    abstract SignalType negotiateType();

    /**
     * The tracks whose statistics this transport reports, by track id.
     */
    abstract Map<String, ? extends TrackImpl> statsTracks();

    public String getId() {
        return id;
    }

    /**
     * Not posted to the handler; the new policy is picked up by the next offer built in
     * negotiate().
     */
    public void setTransportPolicy(QNRTCSetting.TransportPolicy policy) {
        this.policy = policy;
    }

    /**
     * Negotiation is queued at once, while the first stats sample is taken one second later;
     * pollStats then keeps rescheduling itself.
     */
    public void start() {
        execute(this::negotiate);
        handler.postDelayed(this::pollStats, STATS_INTERVAL_MS);
    }

    /**
     * Tasks run one at a time in posting order on the transport thread; after release() has quit
     * the looper, Handler.post returns false and the task is never run.
     */
    public void execute(Runnable task) {
        handler.post(task);
    }

    /**
     * Negotiates again when the room comes back and the peer connection is not connected.
     */
    public void notifyRoomConnected() {
        // The state is checked when the task runs on the transport thread, not when this method is
        // called.
        execute(() -> {
            if (pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) {
                negotiate();
            }
        });
    }

    /**
     * The flag is set first so a pending pollStats stops rescheduling. dispose() is posted before
     * quitSafely(), so it runs after the tasks already due; delayed messages such as the next poll
     * are discarded.
     */
    public void release() {
        Logger.info(tag, "release()");
        released = true;
        handler.post(pc::dispose);
        handler.getLooper().quitSafely();
    }

    private void negotiate() {
        pc.createOffer(new SdpStep() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                // The local description is set without waiting for its result before the offer is
                // sent; a failure here reaches the listener as 21005 through SdpStep.
                pc.setLocalDescription(new SdpStep(), offer);
                JSONObject payload = new JSONObject();
                JsonUtil.put(payload, "sdp", offer.description);
                // The enum constant's name is sent, e.g. "PREFER_UDP" for the default.
                JsonUtil.put(payload, "policy", policy.name());
                request(negotiateType(), payload, (result, data) -> {
                    // On a failed reply the answer is never applied, so the peer connection stays
                    // without a remote description.
                    if (!result.isSuccess()) {
                        listener.onError(result);
                        return;
                    }
                    applyAnswer(data.optString("sdp"));
                });
            }
        });
    }

    /**
     * Tracks the answer announces (a=msid lines) reach the listener as media tracks.
     */
    void applyAnswer(String sdp) {
        pc.setRemoteDescription(new SdpStep(), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * The reply, or the timeout (21004), runs on the transport thread; a reply after the timeout
     * is only logged.
     */
    void request(SignalType type, JSONObject payload, Reply reply) {
        // Responses are re-posted to the transport thread so the reply can touch the peer
        // connection; failures never reach the reply and are only logged.
        signaling.sendRequest(type, payload, new SignalCallback() {
            @Override
            public void onResponse(SignalType signalType, RtcResult result, JSONObject message) {
                execute(() -> reply.onReply(result, message));
            }

            @Override
            public void onFailure(SignalType signalType, RtcResult result, JSONObject message) {
                Logger.warn(tag, "late reply to " + signalType.getValue());
            }
        });
    }

    private void pollStats() {
        // Returning without posting again ends the polling chain for good.
        if (released) {
            return;
        }
        // The getStats callback arrives on a WebRTC thread, so the report is handed back to the
        // transport thread before it is read.
        pc.getStats(report -> execute(() -> deliverStats(report)));
        // The next poll is scheduled whether or not this report has arrived yet.
        handler.postDelayed(this::pollStats, STATS_INTERVAL_MS);
    }

    /**
     * Pairs each outbound-rtp (publishing) or inbound-rtp (subscribing) entry with the track entry
     * it names and lets the track compute its sample; a track's first sample yields nothing. A
     * publishing transport also reports all its samples as the local statistics.
     */
    private void deliverStats(RTCStatsReport report) {
        boolean publishing = negotiateType() == SignalType.PUB_PC;
        List<TrackStats> all = new ArrayList<>();
        List<TrackStats> audio = new ArrayList<>();
        List<TrackStats> video = new ArrayList<>();
        for (RTCStats rtp : report.getStatsMap().values()) {
            // Only RTP entries of this transport's direction are used; their "trackId" member is
            // the key of a track entry in the same report map, and a missing key yields null,
            // which skips the entry.
            RTCStats track = (publishing ? "outbound-rtp" : "inbound-rtp").equals(rtp.getType()) ? report.getStatsMap().get(rtp.getMembers().get("trackId")) : null;
            // String.valueOf turns a missing "trackIdentifier" into the text "null", so the entry
            // finds no track unless one is stored under that key.
            TrackImpl owner = track == null ? null : statsTracks().get(String.valueOf(track.getMembers().get("trackIdentifier")));
            TrackStats stats = owner == null ? null : owner.computeStats(track, rtp);
            if (stats != null) {
                all.add(stats);
                (owner.isAudio() ? audio : video).add(stats);
                // Each sample also goes out on its own, before the grouped lists.
                listener.onTrackStats(stats);
            }
        }
        // Only the publishing side reports local statistics; the audio and video lists below are
        // sent on every poll, even when empty.
        if (publishing) {
            listener.onLocalStats(all);
        }
        listener.onAudioStats(audio);
        listener.onVideoStats(video);
    }

    /**
     * Builds {"trackid": <track id>}; tracksPayload wraps an array of such items under "tracks".
     */
    static JSONObject trackItem(TrackImpl track) {
        JSONObject item = new JSONObject();
        JsonUtil.put(item, "trackid", track.getTrackID());
        return item;
    }

    static JSONObject tracksPayload(JSONArray tracks) {
        JSONObject payload = new JSONObject();
        JsonUtil.put(payload, "tracks", tracks);
        return payload;
    }

    /**
     * Successes need no action; both creation and set failures become RtcResult 21005 carrying
     * WebRTC's error text. negotiate() extends it to act on the created offer.
     */
    private class SdpStep implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            listener.onError(new RtcResult(21005, error));
        }

        @Override
        public void onSetFailure(String error) {
            listener.onError(new RtcResult(21005, error));
        }
    }
}
