/*
 * Connection states a room client passes through, including reconnecting and reconnected.
 */
package com.qiniu.droid.rtc;

public enum QNConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED
}
