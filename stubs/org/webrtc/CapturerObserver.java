// Stand-in for the WebRTC SDK's CapturerObserver (the native media engine is not on this JVM),
// written from this project's callers: capturers hand their frames to it.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
