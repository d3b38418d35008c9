/*
 * Binds a local track's base state to the RtcEngine so that destroying or muting the track also
 * reaches the engine.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.base.LocalTrackBase;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.source.TrackSource;

import java.util.ArrayList;
import java.util.Collections;

import org.webrtc.MediaStreamTrack;

public class LocalTrackImpl extends LocalTrackBase implements QNLocalTrack {
    /**
     * The engine shared by every local track subclass, which forwards its controls through this
     * field.
     */
    protected RtcEngine trackManager;

    public LocalTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                          TrackSource trackSource,
                          RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource);
        this.trackManager = trackManager;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Base cleanup runs first, and then the engine is asked to drop this track.
        trackManager.destroyTrack(this);
    }

    @Override
    public void setMuted(boolean mute) {
        // The base records the new mute state before the engine is told. The engine gets a
        // one-element mutable list holding this track, and a null engine skips the call.
        super.setMuted(mute);
        if (trackManager != null) {
            trackManager.muteTracks(new ArrayList<QNLocalTrack>(Collections.singletonList(this)));
        }
    }
}
