/*
 * Settings for an app-fed audio track: a fixed tag and an audio quality, set fluently.
 */
package com.qiniu.droid.rtc;

public class QNCustomAudioTrackConfig {
    private final String mTag;
    /**
     * Default quality is 48000, 1 channel, 16 bits and bitrate 64, as a new object per config.
     */
    private QNAudioQuality mAudioQuality = new QNAudioQuality(48000, 1, 16, 64);

    public QNCustomAudioTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    public QNCustomAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        return this;
    }
}
