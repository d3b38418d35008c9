/*
 * Callback that receives the new audio route each time it changes.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.model.QNAudioDevice;

public interface AudioDeviceListener {
    void onAudioDeviceChanged(QNAudioDevice device);
}
