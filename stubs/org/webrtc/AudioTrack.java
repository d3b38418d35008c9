// Stand-in for the WebRTC SDK's AudioTrack (the native media engine is not on this JVM), written
// from this project's callers.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        super(id);
        this.source = source;
    }
}
