/*
 * States a music mixer reports: mixing, paused, stopped or completed.
 */
package com.qiniu.droid.rtc;

public enum QNAudioMixerState {
    MIXING,
    PAUSED,
    STOPPED,
    COMPLETED
}
