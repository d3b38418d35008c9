package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.engine.RtcResult;

/**
 * Connection state of the signalling client; onSignalReconnected fires on every socket open,
 * the first one included.
 */
public interface SignalEventHandler {
    /**
     * This also fires on the first open, so it cannot tell a first connection from a reconnect.
     */
    void onSignalReconnected();

    void onSignalReconnecting(int code, String reason);

    void onSignalFailed(RtcResult result);

    void onSignalDisconnected(int code, String reason);
}
