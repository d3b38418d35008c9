// Stand-in for the WebRTC SDK's org.webrtc.audio.AudioDeviceModule (native audio devices are not on
// this JVM), written from this project's callers; the project's audio renderer implements it. The
// factory it is given registers its audio transport, where the module hands the 16-bit PCM it records.
package org.webrtc.audio;

public interface AudioDeviceModule {
    interface AudioTransport {
        void recordedDataIsAvailable(byte[] data, int sampleRate, int channels);
    }

    /**
     * registerAudioCallback isn't in WebRTC's interface.
     */
    void registerAudioCallback(AudioTransport transport);
}
