// Stand-in for the WebRTC SDK's VideoSource (the native media engine is not on this JVM), written
// from this project's callers: frames given to its capturer observer go to the tracks made from it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (disposed)
                return;
            for (VideoTrack track : tracks) {
                track.onFrame(frame);
            }
        }
    };

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void adaptOutputFormat(int width, int height, int fps) {
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
