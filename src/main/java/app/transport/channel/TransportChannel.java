/*
 * Declares the callbacks one connection receives (open, close with a status code and reason, text
 * message) plus optional senders and listener setters whose defaults do nothing, so implementers
 * override only what they use.
 */
package app.transport.channel;

import app.transport.net.client.TransportListener;
import app.transport.net.client.config.ConfigListener;

/**
 * Callbacks of one transport connection. Listeners are attached through setConfigListener and
 * setListener.
 */
public interface TransportChannel {
    void onOpen();

    void onClosed(int statusCode, String reason);

    default void setConfigListener(ConfigListener configListener) {}

    default void setListener(TransportListener listener) {}

    void onMessage(String text);

    default void sendBinary(byte[] binary) {}

    default void sendFrame(byte[] payload, boolean codePointAware) {}

    default void flush() {}

    default void sendPing(byte[] data) {}

    default void release() {}
}
