// Stand-in for the WebRTC SDK's RTCStatsCollectorCallback (the native media engine is not on this
// JVM), written from this project's callers.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
