// Stand-in for the WebRTC SDK's RtpReceiver (the native media engine is not on this JVM), written
// from this project's callers: it holds the remote track a remote description announced. With no
// network media, the senders of that track id in this process hand it their frames and audio, which
// it counts and passes on to its track.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RtpReceiver {
    private static final Map<String, List<RtpReceiver>> receivers = new ConcurrentHashMap<>();
    private final MediaStreamTrack track;
    final long ssrc;
    long frames;
    long bytes;
    int width;
    int height;

    RtpReceiver(MediaStreamTrack track, long ssrc) {
        this.track = track;
        this.ssrc = ssrc;
        receivers.computeIfAbsent(track.id(), id -> new CopyOnWriteArrayList<>()).add(this);
    }

    static List<RtpReceiver> of(String trackId) {
        return receivers.getOrDefault(trackId, Collections.emptyList());
    }

    synchronized void onFrame(VideoFrame frame, long size) {
        width = frame.getBuffer().getWidth();
        height = frame.getBuffer().getHeight();
        frames++;
        bytes += size;
        ((VideoTrack) track).onFrame(frame);
    }

    synchronized void onData(ByteBuffer audioData, int sampleRate, int channels) {
        byte[] data = new byte[audioData.remaining()];
        audioData.get(data);
        frames++;
        bytes += data.length;
        ((AudioTrack) track).onData(data, sampleRate, channels);
    }

    void dispose() {
        of(track.id()).remove(this);
    }

    public MediaStreamTrack track() {
        return track;
    }
}
