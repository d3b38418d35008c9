/*
 * Audio output routes: earpiece, speakerphone or wired headset.
 */
package com.qiniu.droid.rtc.model;

public enum QNAudioDevice {
    EARPIECE,
    SPEAKERPHONE,
    WIRED_HEADSET
}
