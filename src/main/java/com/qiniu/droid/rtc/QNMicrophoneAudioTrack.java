/*
 * Microphone-fed local audio track that can create a music mixer and report recording errors.
 */
package com.qiniu.droid.rtc;

public interface QNMicrophoneAudioTrack extends QNLocalAudioTrack {
    QNAudioMixer createAudioMixer(String musicPath, QNAudioMixerListener listener);

    void setMicrophoneEventListener(QNMicrophoneEventListener listener);
}
