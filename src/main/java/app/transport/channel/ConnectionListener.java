package app.transport.channel;

import app.transport.net.client.error.TransportException;

import java.net.InetAddress;

/**
 * Connection callbacks; connect may fail with TransportException.
 */
public interface ConnectionListener {

    void connect(String secProtocol, InetAddress address, TransportChannel channel, boolean secure, long time) throws TransportException;

    void disconnect();

    void onStatus(String message);
}
