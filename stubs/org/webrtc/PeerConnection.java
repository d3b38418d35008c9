// Stand-in for the WebRTC SDK's PeerConnection (the native media engine is not on this JVM),
// written from this project's callers: it writes an SDP offer from its senders, keeps a receiver for
// each track the latest remote description announces (a=msid lines) and drops the others, reports
// itself connected once both descriptions are set, and reports its senders' and receivers' counts as
// stats. No network media.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PeerConnection {
    /**
     * The SDK's enum also has DISCONNECTED and FAILED; this stub has no path that reaches them.
     */
    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }

    public interface Observer {
        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver) {
        }
    }

    private static final AtomicLong nextSsrc = new AtomicLong(1000);
    private final Observer observer;
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final Map<String, RtpReceiver> receivers = new HashMap<>();
    private final long sessionId = System.nanoTime();
    private int version;
    private boolean hasLocal;
    private boolean hasRemote;
    private volatile PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, nextSsrc.incrementAndGet(), streamIds.isEmpty() ? "-" : streamIds.get(0));
        senders.add(sender);
        return sender;
    }

    public boolean removeTrack(RtpSender sender) {
        sender.dispose();
        return senders.remove(sender);
    }

    /**
     * The SDK's createOffer also takes MediaConstraints and reports its result asynchronously;
     * here the observer is called before the method returns, with fixed codecs and no ICE or
     * fingerprint lines.
     */
    public void createOffer(SdpObserver sdpObserver) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        appendSection(sdp, true, "a=rtpmap:111 opus/48000/2\r\n");
        appendSection(sdp, false, "a=rtpmap:96 VP8/90000\r\na=rtpmap:98 H264/90000\r\n");
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    private void appendSection(StringBuilder sdp, boolean audio, String codecs) {
        StringBuilder lines = new StringBuilder();
        for (RtpSender sender : senders) {
            if (sender.track() instanceof AudioTrack == audio) {
                String msid = sender.streamId + " " + sender.track().id();
                lines.append("a=msid:").append(msid).append("\r\na=ssrc:").append(sender.ssrc).append(" msid:").append(msid).append("\r\n");
            }
        }
        sdp.append(audio ? "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" : "m=video 9 UDP/TLS/RTP/SAVPF 96 98\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=mid:").append(audio ? 0 : 1).append("\r\n")
                .append(lines.length() > 0 ? "a=sendrecv\r\n" : "a=recvonly\r\n").append(codecs).append(lines);
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (state == PeerConnectionState.CLOSED) {
            sdpObserver.onSetFailure("cannot set local " + sdp.type + " in state " + state);
            return;
        }
        // The given description is ignored here, unlike the SDK, which parses and applies it.
        hasLocal = true;
        sdpObserver.onSetSuccess();
        updateState();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only a leading v=0 is checked; the SDK rejects any remote description it cannot parse.
        if (state == PeerConnectionState.CLOSED || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("invalid remote description");
            return;
        }
        hasRemote = true;
        Set<String> announced = new HashSet<>();
        boolean audio = false;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.startsWith("m=")) {
                audio = line.startsWith("m=audio");
            } else if (line.startsWith("a=msid:")) {
                String[] ids = line.substring(7).trim().split(" ");
                if (ids.length == 2 && announced.add(ids[1]) && !receivers.containsKey(ids[1])) {
                    MediaStreamTrack track = audio ? new AudioTrack(ids[1]) : new VideoTrack(ids[1], null);
                    RtpReceiver receiver = new RtpReceiver(track, nextSsrc.incrementAndGet());
                    receivers.put(ids[1], receiver);
                    observer.onAddTrack(receiver);
                }
            }
        }
        for (String id : new ArrayList<>(receivers.keySet())) {
            if (!announced.contains(id)) {
                receivers.remove(id).dispose();
            }
        }
        sdpObserver.onSetSuccess();
        updateState();
    }

    private void updateState() {
        // The SDK reports CONNECTED only once ICE and DTLS finish; here having both descriptions
        // set is enough, and both state changes fire back to back.
        if (hasLocal && hasRemote && state == PeerConnectionState.NEW) {
            setState(PeerConnectionState.CONNECTING);
            setState(PeerConnectionState.CONNECTED);
        }
    }

    private void setState(PeerConnectionState newState) {
        state = newState;
        observer.onConnectionChange(newState);
    }

    public PeerConnectionState connectionState() {
        return state;
    }

    /**
     * Per sender, a "track" entry and an "outbound-rtp" entry that names it in trackId; per
     * receiver, a "track" entry and an "inbound-rtp" entry.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> report = new HashMap<>();
        for (RtpSender sender : senders) {
            synchronized (sender) {
                putStats(report, sender.track(), sender.ssrc, false, sender.width, sender.height, sender.frames, sender.bytes)
                        .put("seiFramesSent", sender.seiFrames);
            }
        }
        for (RtpReceiver receiver : receivers.values()) {
            synchronized (receiver) {
                putStats(report, receiver.track(), receiver.ssrc, true, receiver.width, receiver.height, receiver.frames, receiver.bytes);
            }
        }
        // The SDK delivers stats asynchronously; here the callback runs before getStats returns.
        callback.onStatsDelivered(new RTCStatsReport(report));
    }

    private static Map<String, Object> putStats(Map<String, RTCStats> report, MediaStreamTrack source, long ssrc,
                                                boolean remote, int width, int height, long frames, long bytes) {
        String kind = source instanceof AudioTrack ? "audio" : "video";
        String sentOrReceived = remote ? "Received" : "Sent";
        Map<String, Object> track = new HashMap<>();
        track.put("trackIdentifier", source.id());
        track.put("kind", kind);
        track.put("remoteSource", remote);
        track.put("frameWidth", (long) width);
        track.put("frameHeight", (long) height);
        track.put("frames" + sentOrReceived, frames);
        Map<String, Object> rtp = new HashMap<>(track);
        rtp.put("ssrc", ssrc);
        rtp.put("mediaType", kind);
        rtp.put("trackId", "T" + ssrc);
        rtp.put("bytes" + sentOrReceived, BigInteger.valueOf(bytes));
        rtp.put("packets" + sentOrReceived, (bytes + 1199) / 1200);
        rtp.put("packetsLost", 0);
        if (remote) {
            // As in standard WebRTC stats, an outbound entry carries no fractionLost.
            rtp.put("fractionLost", 0.0);
        }
        rtp.put(remote ? "framesDecoded" : "framesEncoded", frames);
        report.put("T" + ssrc, new RTCStats("track", track));
        report.put((remote ? "I" : "O") + ssrc, new RTCStats(remote ? "inbound-rtp" : "outbound-rtp", rtp));
        return rtp;
    }

    public void dispose() {
        for (RtpSender sender : senders) {
            sender.dispose();
        }
        senders.clear();
        for (RtpReceiver receiver : receivers.values()) {
            receiver.dispose();
        }
        if (state != PeerConnectionState.CLOSED) {
            setState(PeerConnectionState.CLOSED);
        }
    }
}
