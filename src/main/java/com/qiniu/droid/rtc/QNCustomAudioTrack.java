/*
 * Local audio track whose audio the app pushes frame by frame.
 */
package com.qiniu.droid.rtc;

public interface QNCustomAudioTrack extends QNLocalAudioTrack {
    void pushAudioFrame(QNAudioFrame audioFrame);
}
