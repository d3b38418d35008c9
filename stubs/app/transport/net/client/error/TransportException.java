// Stand-in for the websocket client library's connect error, written from WebSocketChannel's use.
package app.transport.net.client.error;

public class TransportException extends Exception {
    public TransportException(String message) {
        super(message);
    }
}
