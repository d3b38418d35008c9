/*
 * Local audio track with volume control, a volume level reading and raw frame callbacks.
 */
package com.qiniu.droid.rtc;

public interface QNLocalAudioTrack extends QNLocalTrack {
    void setVolume(double volume);

    float getVolumeLevel();

    void setAudioFrameListener(QNAudioFrameListener listener);
}
