package com.qiniu.droid.rtc.track2;

/**
 * Callback interface for messages delivered on WebSocket.
 * All events are dispatched from a looper executor thread.
 */
public interface WebSocketChannelListener {
    /**
     * Called on the handler thread, like every other event here.
     */
    void onOpen();
    void onClosed(final int code, final String reason);
    void onMessage(final String message);
    void onError(final String errorMessage);
}
