/*
 * Remote audio track whose volume is set per track on the engine by track ID, and whose level and
 * frame listener come from the base track's audio state and renderer.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.engine.RtcEngine;

/**
 * Remote audio track; 200 is passed to the base as its freeze threshold in ms.
 */
public class RemoteAudioTrackImpl extends RemoteTrackImpl implements QNRemoteAudioTrack {
    public RemoteAudioTrackImpl(RtcEngine trackManager) {
        super(trackManager, 200);
    }

    @Override
    public void setVolume(double gain) {
        // Unlike the local track's recording volume, this gain applies only to this track ID.
        this.trackManager.setTrackVolume(getTrackID(), gain);
    }

    @Override
    public float getVolumeLevel() {
        return getAudioVolume();
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        // Frames reach the listener through the base's audio renderer.
        getAudioRenderer().setFrameListener(listener);
    }
}
