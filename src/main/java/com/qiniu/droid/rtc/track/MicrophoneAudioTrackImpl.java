/*
 * Local microphone track that can create an audio mixer for a file path and route microphone
 * events to a listener on the engine.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioMixer;
import com.qiniu.droid.rtc.QNAudioMixerListener;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.source.TrackSource;

import org.webrtc.MediaStreamTrack;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl implements QNMicrophoneAudioTrack {

    public MicrophoneAudioTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                                    TrackSource trackSource,
                                    RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource, trackManager);
    }

    @Override
    public QNAudioMixer createAudioMixer(String path, QNAudioMixerListener listener) {
        // A null path returns null without creating a mixer. The mixer is built from the path and
        // listener only, without this track or the engine.
        if (path == null) {
            return null;
        }
        return QNInnerClassUtil.innerCreateAudioMixer(path, listener);
    }

    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        // The listener is set on the engine, not stored on this track.
        trackManager.setMicrophoneEventListener(listener);
    }
}
