/*
 * Public static factory that forwards to the QNAudioMixer constructor.
 */
package com.qiniu.droid.rtc;

public class QNInnerClassUtil {
    public static QNAudioMixer innerCreateAudioMixer(String musicPath, QNAudioMixerListener listener) {
        return new QNAudioMixer(musicPath, listener);
    }
}
