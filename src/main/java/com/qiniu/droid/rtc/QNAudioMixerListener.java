/*
 * Callback for a music mixer's state changes, current mixing time and error codes.
 */
package com.qiniu.droid.rtc;

public interface QNAudioMixerListener {
    void onStateChanged(QNAudioMixerState state);

    void onMixing(long currentTimeUs);

    void onError(int errorCode);
}
