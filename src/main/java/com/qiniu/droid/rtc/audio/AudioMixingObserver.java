/*
 * Receives audio mixing state changes, playback position and length, and error codes.
 */
package com.qiniu.droid.rtc.audio;

public interface AudioMixingObserver {
    void onPreparing();

    void onPlaying(long currentTimeUs, long totalTimeUs);

    void onPaused();

    void onResumed();

    void onStopped();

    void onCompleted();

    void onError(int errorCode);
}
