/*
 * Feeds application-supplied PCM audio into a local audio track by copying each frame's bytes and
 * handing them, with a format built from the frame's channel count, sample rate and bit depth, to
 * the engine.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.source.TrackSource;

import java.nio.Buffer;

import org.webrtc.MediaStreamTrack;

public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {
    public CustomAudioTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                                TrackSource trackSource, RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource, trackManager);
    }

    @Override
    public void pushAudioFrame(QNAudioFrame audioFrame) {
        // The copy covers exactly getSize() bytes: position is reset to 0 and limit is set to the
        // size, so earlier reads don't shift it. The casts call the Buffer versions of position
        // and limit. A buffer smaller than getSize() makes limit throw, and afterwards the frame's
        // buffer is left at position equal to its size.
        byte[] data = new byte[audioFrame.getSize()];
        ((Buffer) audioFrame.getData()).position(0);
        ((Buffer) audioFrame.getData()).limit(audioFrame.getSize());
        audioFrame.getData().get(data);
        trackManager.pushAudioData(data, new QNAudioFormat(audioFrame.getNumberOfChannels(),
                audioFrame.getSampleRate(), audioFrame.getBitsPerSample()));
    }
}
