/*
 * Track from another user, with its subscription status and a listener for mute and profile
 * changes.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteTrack extends QNTrack {
    boolean isSubscribed();

    void setTrackInfoChangedListener(QNTrackInfoChangedListener listener);
}
