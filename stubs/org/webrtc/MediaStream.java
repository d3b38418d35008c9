// Stand-in for the WebRTC SDK's MediaStream (the native media engine is not on this JVM), written
// from this project's callers: the stream id a remote track was announced with.
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
