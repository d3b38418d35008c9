// Stand-in for the websocket client library's listener type, named only in TransportChannel's signatures.
package app.transport.net.client;

public interface TransportListener {
}
