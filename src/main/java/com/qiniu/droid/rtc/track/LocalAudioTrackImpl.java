/*
 * Adds volume, level and raw audio-frame access to a local track. Volume and level go to the
 * engine's recording settings, and frame listening goes to the track source.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.source.AudioTrackSource;
import com.qiniu.droid.rtc.source.TrackSource;

import org.webrtc.MediaStreamTrack;

public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {
    public LocalAudioTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                               TrackSource trackSource,
                               RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource, trackManager);
    }

    /**
     * The gain sets the engine's recording volume, not a setting kept on this track object.
     */
    @Override
    public void setVolume(double gain) {
        trackManager.setRecordingVolume(gain);
    }

    @Override
    public float getVolumeLevel() {
        return trackManager.getAudioLevel();
    }

    /**
     * Needs an AudioTrackSource, and any other source type throws ClassCastException.
     */
    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        ((AudioTrackSource) getTrackSource()).setAudioFrameListener(listener);
    }
}
