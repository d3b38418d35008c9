// Stand-in for the WebRTC SDK's AudioTrackSink (the native media engine is not on this JVM), written
// from this project's callers: it receives the 16-bit PCM an audio track carries.
package org.webrtc;

import java.nio.ByteBuffer;

public interface AudioTrackSink {
    void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels);
}
