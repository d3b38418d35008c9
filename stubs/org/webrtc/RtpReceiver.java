// Stand-in for the WebRTC SDK's RtpReceiver (the native media engine is not on this JVM), written
// from this project's callers: it holds the remote track a remote description announced.
package org.webrtc;

public class RtpReceiver {
    private final MediaStreamTrack track;

    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
