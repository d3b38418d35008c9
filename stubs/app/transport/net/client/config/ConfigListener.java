// Stand-in for the websocket client library's config listener type, named only in TransportChannel's signatures.
package app.transport.net.client.config;

public interface ConfigListener {
}
