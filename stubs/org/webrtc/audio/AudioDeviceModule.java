// Stand-in for the WebRTC SDK's org.webrtc.audio.AudioDeviceModule (native audio devices are not on
// this JVM), written from this project's callers; the project's audio renderer implements it.
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
