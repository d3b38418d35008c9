// Stand-in for the WebRTC SDK's Logging (the native media engine is not on this JVM), written from
// this project's callers: only its severities.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR }
}
