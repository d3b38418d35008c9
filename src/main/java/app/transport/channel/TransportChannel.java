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

    void setConfigListener(ConfigListener configListener);

    void setListener(TransportListener listener);

    void sendText(String text);

    void sendBinary(byte[] binary);

    void sendFrame(byte[] payload, boolean codePointAware);

    void flush();

    void sendPing(byte[] data);

    void release();
}
