package app.transport.channel;

import app.transport.net.client.error.TransportException;

import java.net.InetAddress;

/**
 * A socket connection; connect may fail with TransportException.
 */
public interface ConnectionListener {

    void connect(String url, InetAddress address, TransportChannel listener, boolean skipVerification, long dnsLatencyMs) throws TransportException;

    void disconnect();

    void send(String message);
}
