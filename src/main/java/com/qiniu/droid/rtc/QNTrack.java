/*
 * Common identity and state of every track: ids, tag, kind and mute flag.
 */
package com.qiniu.droid.rtc;

public interface QNTrack {
    String getTrackID();

    String getUserID();

    String getTag();

    boolean isAudio();

    boolean isVideo();

    boolean isMuted();
}
