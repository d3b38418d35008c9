/*
 * Settings for a microphone track: a fixed tag, an audio quality and a communication-mode flag,
 * with chaining setters.
 */
package com.qiniu.droid.rtc;

public class QNMicrophoneAudioTrackConfig {
    private final String mTag;
    /**
     * Each config gets its own default quality of 48000, 1, 16 and 64.
     */
    private QNAudioQuality mAudioQuality = new QNAudioQuality(48000, 1, 16, 64);
    /**
     * On by default, unlike the multi-profile flags in the video configs.
     */
    private boolean mCommunicationModeOn = true;

    public QNMicrophoneAudioTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        return this;
    }

    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }

    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean communicationModeOn) {
        mCommunicationModeOn = communicationModeOn;
        return this;
    }
}
