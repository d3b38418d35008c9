/*
 * Track on the local side, adding destroy and mute control to QNTrack.
 */
package com.qiniu.droid.rtc;

public interface QNLocalTrack extends QNTrack {
    void destroy();

    void setMuted(boolean muted);
}
