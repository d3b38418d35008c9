// Stand-in for the WebRTC SDK's VideoTrack (the native media engine is not on this JVM), written
// from this project's callers: it hands each frame of its source to its sinks while enabled.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final VideoSource source;
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();

    VideoTrack(String id, VideoSource source) {
        super(id);
        this.source = source;
        if (source != null)
            source.addTrack(this);
    }

    public void addSink(VideoSink sink) {
        if (sink == null)
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink))
            sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void onFrame(VideoFrame frame) {
        // Drops frames while disabled; WebRTC instead sends sinks black frames.
        if (!enabled())
            return;
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
    }

    @Override
    public void dispose() {
        sinks.clear();
        if (source != null)
            source.removeTrack(this);
        super.dispose();
    }
}
