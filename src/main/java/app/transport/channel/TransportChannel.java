package app.transport.channel;

import app.transport.net.client.TransportListener;
import app.transport.net.client.config.ConfigListener;

/**
 * Operations on one transport connection. Listeners are attached through setConfigListener and
 * setListener.
 */
public interface TransportChannel {
    void open();

    void close(int statusCode, String reason);

    default void setConfigListener(ConfigListener configListener) {}

    default void setListener(TransportListener listener) {}

    void sendText(String text);

    default void sendBinary(byte[] binary) {}

    default void sendFrame(byte[] payload, boolean codePointAware) {}

    default void flush() {}

    default void sendPing(byte[] data) {}

    default void release() {}
}
