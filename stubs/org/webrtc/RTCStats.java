// Stand-in for the WebRTC SDK's RTCStats (the native media engine is not on this JVM), written
// from this project's callers: one stats entry, its members keyed by name.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final String type;
    private final Map<String, Object> members;

    RTCStats(String type, Map<String, Object> members) {
        this.type = type;
        this.members = members;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
