/*
 * Local video track for screen content that adds no members of its own and takes playback, SEI,
 * muting and frame listening from LocalVideoTrackImpl unchanged.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.source.TrackSource;

import org.webrtc.MediaStreamTrack;

public class ScreenVideoTrackImpl extends LocalVideoTrackImpl implements QNScreenVideoTrack {
    public ScreenVideoTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                                TrackSource trackSource,
                                RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource, trackManager);
    }
}
