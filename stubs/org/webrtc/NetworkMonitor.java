// Stand-in for the WebRTC SDK's NetworkMonitor (no connectivity monitoring on this JVM), written from
// this project's callers: no connection type change is ever detected, so observers are never called.
package org.webrtc;

import android.content.Context;

public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public void addObserver(NetworkObserver observer) {
    }

    public void removeObserver(NetworkObserver observer) {
    }

    public void startMonitoring(Context context) {
    }

    public void stopMonitoring() {
    }
}
