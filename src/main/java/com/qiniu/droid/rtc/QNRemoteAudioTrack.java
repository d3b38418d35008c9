/*
 * Remote audio track with volume control, a volume level reading and raw frame callbacks.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteAudioTrack extends QNRemoteTrack {
    void setVolume(double volume);

    float getVolumeLevel();

    void setAudioFrameListener(QNAudioFrameListener listener);
}
