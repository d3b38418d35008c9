// Stand-in for the WebRTC SDK's VideoSink (the native media engine is not on this JVM), written
// from this project's callers.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
