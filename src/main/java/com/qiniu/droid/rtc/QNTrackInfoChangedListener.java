/*
 * Callback for a track's mute changes and video profile changes.
 */
package com.qiniu.droid.rtc;

public interface QNTrackInfoChangedListener {
    void onMuteStateChanged(boolean muted);

    void onVideoProfileChanged(QNTrackProfile profile);
}
