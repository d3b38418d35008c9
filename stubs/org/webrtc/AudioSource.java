// Stand-in for the WebRTC SDK's AudioSource (the native media engine is not on this JVM), written
// from this project's callers.
package org.webrtc;

public class AudioSource {
    /**
     * Nothing is freed here, unlike WebRTC's native source.
     */
    public void dispose() {
    }
}
