// Stand-in for the WebRTC SDK's NetworkMonitorAutoDetect (no connectivity monitoring on this JVM),
// written from this project's callers: only its connection types.
package org.webrtc;

public class NetworkMonitorAutoDetect {
    public enum ConnectionType {
        CONNECTION_ETHERNET,
        CONNECTION_WIFI,
        CONNECTION_5G,
        CONNECTION_4G,
        CONNECTION_3G,
        CONNECTION_2G,
        CONNECTION_UNKNOWN_CELLULAR,
        CONNECTION_NONE
    }
}
