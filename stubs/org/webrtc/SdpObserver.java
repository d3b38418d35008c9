// Stand-in for the WebRTC SDK's SdpObserver (the native media engine is not on this JVM), written
// from this project's callers.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
