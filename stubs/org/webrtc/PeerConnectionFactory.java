// Stand-in for the WebRTC SDK's PeerConnectionFactory (the native media engine is not on this JVM),
// written from this project's callers: it creates plain sources and tracks that pass frames in memory,
// and hands the audio its device module records to its audio tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
    private final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    private boolean disposed;

    public PeerConnectionFactory(AudioDeviceModule adm) {
        if (adm != null)
            adm.registerAudioCallback((data, sampleRate, channels) -> audioTracks.forEach(track -> track.onData(data, sampleRate, channels)));
    }

    /**
     * Field trials are ignored here; WebRTC hands the string to its native engine.
     */
    public static void initializeFieldTrials(String trials) {
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkAlive();
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkAlive();
        AudioTrack track = new AudioTrack(id);
        audioTracks.add(track);
        return track;
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return createVideoSource(isScreencast, true, null);
    }

    public VideoSource createVideoSource(boolean isScreencast, boolean alignTimestamps, VideoSourceOptions options) {
        checkAlive();
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkAlive();
        return new VideoTrack(id, source);
    }

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        checkAlive();
        return new PeerConnection(observer);
    }

    public void dispose() {
        disposed = true;
    }

    private void checkAlive() {
        if (disposed)
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
    }
}
