// Stand-in for the websocket client library's socket (the ConnectionListener that WebSocketChannel
// drives), written from that caller; it hands on to org.java-websocket.
package app.transport.net.client;

import app.transport.channel.ConnectionListener;
import app.transport.channel.TransportChannel;
import app.transport.net.client.error.TransportException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class SocketClient implements ConnectionListener {
    private WebSocketClient client;

    @Override
    public synchronized void connect(String url, InetAddress address, TransportChannel listener,
                                     boolean skipVerification, long dnsLatencyMs) throws TransportException {
        try {
            client = new WebSocketClient(new URI(url)) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    listener.onOpen();
                }

                @Override
                public void onMessage(String message) {
                    listener.onMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    listener.onClosed(code, reason);
                }

                @Override
                public void onError(Exception e) {
                }
            };
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new TransportException(e.getMessage());
        }
        if (address != null) {
            client.setDnsResolver(uri -> address);
        }
        client.connect();
    }

    @Override
    public synchronized void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    @Override
    public synchronized void send(String message) {
        if (client != null && client.isOpen()) {
            client.send(message);
        }
    }
}
