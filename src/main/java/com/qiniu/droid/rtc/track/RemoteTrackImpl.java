/*
 * Shared base for remote tracks. It keeps the engine, a subscribed flag and one info-changed
 * listener, and passes a freeze threshold in milliseconds to RemoteTrack (200 for audio, 600 for
 * video in the subclasses).
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.track2.RemoteTrack;
import com.qiniu.droid.rtc.engine.RtcEngine;

public class RemoteTrackImpl extends RemoteTrack implements QNRemoteTrack {
    /**
     * Holds only what setSubscribed last stored, false by default.
     */
    private boolean subscribed;
    /**
     * Single listener slot: a later call replaces the earlier one, and null turns notifications
     * off.
     */
    protected QNTrackInfoChangedListener trackInfoListener;
    protected RtcEngine trackManager;

    public RemoteTrackImpl(RtcEngine trackManager, int freezeThresholdMs) {
        super(freezeThresholdMs);
        this.trackManager = trackManager;
    }

    @Override
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }


    /**
     * Does nothing unless a listener is set.
     */
    public void notifyMuteState(boolean mute) {
        if (trackInfoListener != null) {
            trackInfoListener.onMuteStateChanged(mute);
        }
    }

    @Override
    public boolean isSubscribed() {
        return subscribed;
    }

    @Override
    public void setTrackInfoChangedListener(QNTrackInfoChangedListener listener) {
        this.trackInfoListener = listener;
    }
}
