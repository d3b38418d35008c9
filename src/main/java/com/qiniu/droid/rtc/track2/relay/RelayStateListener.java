/*
 * Receives the relay state reported for a room.
 */
package com.qiniu.droid.rtc.track2.relay;

import com.qiniu.droid.rtc.QNMediaRelayState;

public interface RelayStateListener {
    void onRelayStateChanged(String roomName, QNMediaRelayState state);
}
