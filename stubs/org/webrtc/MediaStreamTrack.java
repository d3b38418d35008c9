// Stand-in for the WebRTC SDK's MediaStreamTrack (the native media engine is not on this JVM),
// written from this project's callers: it holds its id and enabled state.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;
    private boolean disposed;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        // A disposed track gives false here; WebRTC throws IllegalStateException instead.
        if (disposed)
            return false;
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }
}
