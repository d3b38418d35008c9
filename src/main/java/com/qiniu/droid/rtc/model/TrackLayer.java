package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.QNTrackProfile;

/**
 * One layer (profile) of a video track: enabled is the layer the server currently sends,
 * selected the one the user asked for, changed whether the last update enabled it.
 */
public class TrackLayer {
    protected QNTrackProfile profile;
    protected boolean enabled;
    protected boolean active;
    protected boolean selected;
    protected boolean changed;

    public QNTrackProfile getProfile() {
        return profile;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only records the request. enabled still tells which layer the server sends.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isChanged() {
        return changed;
    }
}
