/*
 * Remote video track that plays into a surface or texture view, picks one of several simulcast
 * layers, and reports freeze statistics. The constructor installs an internal frame listener on
 * the renderer. It updates freezeStats on each YUV frame, logs and reports playback quality about
 * once a minute, then passes the frame to the user's listener. setMediaTrack must attach the
 * received WebRTC track before any frames arrive.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.TrackLayer;
import com.qiniu.droid.rtc.qos.EventReporter;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoTrack;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {
    /**
     * The user's listener, stored here rather than on the renderer so the internal statistics
     * listener stays installed.
     */
    private QNVideoFrameListener frameListener;

    public RemoteVideoTrackImpl(RtcEngine trackManager) {
        // 600 ms is the freeze threshold passed to the base, three times the remote audio value.
        super(trackManager, 600);
        QNVideoFrameListener innerListener = new QNVideoFrameListener() {
            @Override
            public void onYUVFrameAvailable(byte[] data, QNVideoFrameType fmt, int width, int height, int degree,
                                            long timeStamp) {
                // Every YUV frame updates the freeze statistics before anything else, whether or
                // not the user has set a listener.
                freezeStats.update(System.currentTimeMillis());
                if (System.currentTimeMillis() - freezeStats.lastReportTime > 60 * 1000) { //每分钟上报一次卡顿统计
                    Logger.info("RemoteVideoTrackImpl", "Video " + trackId + " freeze " + freezeStats.freezeTime
                            + " total " + (freezeStats.endTime - freezeStats.startTime));
                    // Example: startTime 5000 and endTime 65000 give totalBusy 60000 ms, reported
                    // with freezeTime. A zero span skips the report, but the statistics are still
                    // reset.
                    long totalBusy = freezeStats.endTime - freezeStats.startTime;
                    if (totalBusy > 0) {
                        EventReporter.getInstance().reportVideoPlayQuality(trackId, freezeStats.freezeTime, totalBusy);
                    }
                    freezeStats.reset();
                }
                if (frameListener != null) {
                    frameListener.onYUVFrameAvailable(data, fmt, width, height, degree, timeStamp);
                }
            }

            @Override
            public int onTextureFrameAvailable(int textureId, QNVideoFrameType fmt, int width, int height,
                                               int degree, long timeStamp, float[] transformMatrix) {
                // Texture frames are neither counted in freezeStats nor forwarded, so the user's
                // listener receives YUV frames only.
                return 0;
            }
        };
        getVideoRenderer().setVideoFrameListener(innerListener);
    }

    @Override
    public void play(QNRenderView view) {
        // Same dispatch as the local track: null detaches the sink, and view types other than
        // QNSurfaceView or QNTextureView are ignored.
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

    /**
     * The received track's frames go to this track's renderer, and so to its view and listener.
     */
    public void setMediaTrack(MediaStreamTrack mediaTrack) {
        if (mediaTrack instanceof VideoTrack) {
            ((VideoTrack) mediaTrack).addSink(getVideoRenderer());
        }
    }

    public void notifyVideoProfileChanged(QNTrackProfile trackProfile) {
        if (trackInfoListener != null) {
            trackInfoListener.onVideoProfileChanged(trackProfile);
        }
    }

    @Override
    public void setProfile(QNTrackProfile qnTrackProfile) {
        // With no layers, the engine is not called. Otherwise every layer whose profile equals the
        // argument is selected and all others are cleared, so an unmatched profile leaves none
        // selected before updateRemoteTrackProfile runs.
        if (getLayers() == null) return;
        for (TrackLayer p : getLayers()) {
            if (p.getProfile().equals(qnTrackProfile)) {
                p.setSelected(true);
            } else {
                p.setSelected(false);
            }
        }
        trackManager.updateRemoteTrackProfile(this);
    }

    public List<QNTrackProfile> getProfiles() {
        // Returns an empty list, never null, when there are no layers.
        List<QNTrackProfile> trackProfiles = new ArrayList<>();

        if (getLayers() != null && !getLayers().isEmpty()) {
            for (TrackLayer p : getLayers()) {
                trackProfiles.add(p.getProfile());
            }
        }
        return trackProfiles;
    }

    @Override
    public boolean isMultiProfileEnabled() {
        // True as soon as at least one layer exists, even a single one.
        return (getProfiles().size() > 0);
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        // Replaces the forwarded listener. null stops forwarding, but statistics keep running.
        this.frameListener = listener;
    }
}
