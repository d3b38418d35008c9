// Stand-in for the WebRTC SDK's Loggable (the native media engine is not on this JVM), written from
// this project's callers.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
