/*
 * Callback reporting the new audio device when the audio route changes.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNAudioDevice;

public interface QNRTCEventListener {
    void onAudioRouteChanged(QNAudioDevice device);
}
