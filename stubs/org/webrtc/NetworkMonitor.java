// Stand-in for the WebRTC SDK's NetworkMonitor (no connectivity monitoring on this JVM), written from
// this project's callers: observers hear of connection type changes reported through
// updateConnectionType while monitoring is started.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private final List<NetworkObserver> observers = new CopyOnWriteArrayList<>();
    private volatile NetworkMonitorAutoDetect.ConnectionType currentConnectionType =
            NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN;
    private int numMonitorUsers;

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public void addObserver(NetworkObserver observer) {
        observers.add(observer);
    }

    public synchronized void startMonitoring(Context context) {
        numMonitorUsers++;
    }

    public synchronized void stopMonitoring() {
        if (numMonitorUsers > 0)
            numMonitorUsers--;
    }

    public void updateConnectionType(NetworkMonitorAutoDetect.ConnectionType connectionType) {
        synchronized (this) {
            if (numMonitorUsers == 0 || connectionType == currentConnectionType)
                return;
            currentConnectionType = connectionType;
        }
        for (NetworkObserver observer : observers) {
            observer.onConnectionTypeChanged(connectionType);
        }
    }
}
