/*
 * Lets the application push its own video frames into a local video track, which passes them to
 * the engine together with this track's ID.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.source.TrackSource;

import org.webrtc.MediaStreamTrack;

public class CustomVideoTrackImpl extends LocalVideoTrackImpl implements QNCustomVideoTrack {
    public CustomVideoTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                                TrackSource trackSource,
                                RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource, trackManager);
    }

    @Override
    public void pushVideoFrame(QNVideoFrame qnVideoFrame) {
        // Unlike the custom audio path, which passes no track ID, each frame here is sent with
        // getTrackID().
        this.trackManager.pushVideoFrame(getTrackID(), qnVideoFrame);
    }
}
