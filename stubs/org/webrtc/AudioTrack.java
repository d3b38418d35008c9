// Stand-in for the WebRTC SDK's AudioTrack (the native media engine is not on this JVM), written
// from this project's callers: it hands the audio it is given to its sinks while enabled.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioTrack extends MediaStreamTrack {
    private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();

    AudioTrack(String id) {
        super(id);
    }

    public void addSink(AudioTrackSink sink) {
        if (!sinks.contains(sink))
            sinks.add(sink);
    }

    public void removeSink(AudioTrackSink sink) {
        sinks.remove(sink);
    }

    void onData(byte[] data, int sampleRate, int channels) {
        if (!enabled())
            return;
        for (AudioTrackSink sink : sinks) {
            sink.onData(ByteBuffer.wrap(data).asReadOnlyBuffer(), 16, sampleRate, channels);
        }
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
