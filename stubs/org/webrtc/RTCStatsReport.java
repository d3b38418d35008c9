// Stand-in for the WebRTC SDK's RTCStatsReport (the native media engine is not on this JVM),
// written from this project's callers: stats entries keyed by id.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats;

    RTCStatsReport(Map<String, RTCStats> stats) {
        this.stats = stats;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
