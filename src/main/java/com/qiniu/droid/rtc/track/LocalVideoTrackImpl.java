/*
 * Local video track that renders its own frames and can play into a surface or texture view, send
 * SEI data through the engine, and deliver frames to a listener. The constructor attaches the
 * track's renderer as a sink on the WebRTC video track, so frames reach the view and listener
 * without further setup.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.source.TrackSource;

import java.util.ArrayList;
import java.util.Arrays;

import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {
    public LocalVideoTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                               TrackSource trackSource,
                               RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource, trackManager);
        // A MediaStreamTrack that is not a VideoTrack gets no sink, so nothing reaches the
        // renderer.
        if (rtcTrack instanceof VideoTrack) {
            ((VideoTrack) rtcTrack).addSink(getVideoRenderer());
        }
    }

    @Override
    public void play(QNRenderView view) {
        // A null view detaches the video sink. A QNRenderView that is neither a QNSurfaceView nor
        // a QNTextureView is ignored.
        if (view == null) {
            setVideoSink(null);
        } else {
            if (view instanceof QNSurfaceView) {
                trackManager.setRenderWindow(this, (QNSurfaceView) view);
            } else if (view instanceof QNTextureView) {
                trackManager.setRenderTextureWindow(this, (QNTextureView) view);
            }
        }
    }

    @Override
    public void sendSEI(String payloadType, int repeatCount) {
        // Sends through the engine's list-based call with a one-element list holding this track.
        trackManager.sendSeiMessage(new ArrayList<QNLocalTrack>(Arrays.asList(this)),
                payloadType, repeatCount);
    }

    @Override
    public void sendSEI(String payloadType, byte[] data, int repeatCount) {
        trackManager.sendSeiMessage(new ArrayList<QNLocalTrack>(Arrays.asList(this)),
                payloadType, data, repeatCount);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        // The listener is set on the renderer. CameraVideoTrackImpl overrides this method to use
        // the capture source instead.
        getVideoRenderer().setVideoFrameListener(listener);
    }
}
