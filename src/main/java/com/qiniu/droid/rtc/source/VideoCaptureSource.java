/*
 * Runs a WebRTC capture pipeline for video track sources, with subclasses supplying the capturer
 * through createCapturer. On its first call, startCapture builds the capturer, a VideoSource, a
 * SurfaceTextureHelper on a capture thread and a frame rate limiter, then starts capture.
 * createMediaStreamTrack returns null until that has produced a source. Frames passed to onFrame
 * go to a FrameForwardingSink, which fans them out to added sinks and the frame listener. dispose
 * stops capture and tears down the limiter, source and helper in that order.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.http.RtcConfig;
import com.qiniu.droid.rtc.media.VideoSourceFormat;
import com.qiniu.droid.rtc.renderer.nv21.FrameForwardingSink;

import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;

public abstract class VideoCaptureSource extends TrackSource {
    private VideoSource videoSource;
    private VideoCapturer videoCapturer;
    /**
     * Created in the constructor and never reassigned, so sinks, mirroring and the listener can be
     * set before capture starts.
     */
    private FrameForwardingSink renderer;
    private EglBase.Context eglContext;
    /**
     * Guards against starting twice or stopping when not started; it is set only after the
     * capturer's startCapture returns.
     */
    private boolean capturing = false;
    protected FrameRateLimiter frameRateLimiter;
    private SurfaceTextureHelper surfaceTextureHelper;
    private VideoSourceFormat outputFormat;
    private boolean useCustomSource;

    VideoCaptureSource(String logTag, Context context, PeerConnectionFactory factory, EglBase.Context eglContext) {
        super(logTag, context, factory);

        this.eglContext = eglContext;
        renderer = new FrameForwardingSink();
    }

    public EglBase.Context getEglContext() {
        return eglContext;
    }

    public void addSink(VideoSink sink) {
        renderer.addSink(sink);
    }

    public void setMirror(boolean mirror) {
        renderer.setMirror(mirror);
    }

    public void setVideoFrameListener(QNVideoFrameListener listener) {
        renderer.setVideoFrameListener(listener);
    }

    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    public void setUseCustomSource(boolean useCustomSource) {
        this.useCustomSource = useCustomSource;
    }

    public void startCapture(int width, int height, int fps) {
        Logger.info(logTag, "startCapture()");
        if (capturing) {
            Logger.info(logTag, "capturer has already started.");
            return;
        }

        // Setup happens once; after a stop, a later start reuses the same capturer, source and
        // helper unless dispose cleared them.
        if (videoCapturer == null) {
            videoCapturer = createCapturer();
            if (videoCapturer != null) {
                if (videoSource != null) {
                    Logger.info(logTag, "create video source again. it seems impossible, please check!!!!");
                }
                // A custom source takes the screencast flag plus the options from RtcConfig;
                // otherwise only the screencast flag is given.
                if (useCustomSource) {
                    videoSource = factory.createVideoSource(videoCapturer.isScreencast(), true,
                            RtcConfig.getInstance().getVideoSourceOptions());
                } else {
                    videoSource = factory.createVideoSource(videoCapturer.isScreencast());
                }
                // The helper is built on the shared EGL context, and its handler thread also
                // drives the frame rate limiter.
                surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", getEglContext());
                videoCapturer.initialize(surfaceTextureHelper, context, videoSource.getCapturerObserver());
                frameRateLimiter = new FrameRateLimiter(surfaceTextureHelper.getHandler());
            }
        }

        if (videoCapturer == null) {
            Logger.error(logTag, "Failed to create capture");
            return;
        }

        Logger.debug(logTag, "startCapture [" + width + "x" + height + "@" + fps + "]");
        videoCapturer.startCapture(width, height, fps);
        // The limiter gets the same fps as the capturer on every start.
        frameRateLimiter.setFrameRate(fps);
        capturing = true;
    }

    public void stopCapture() {
        Logger.info(logTag, "stopCapture()");
        if (!capturing) {
            Logger.info(logTag, "video capturer hasn't started.");
            return;
        }
        if (videoCapturer == null) {
            Logger.warn(logTag, "video capturer null.");
            return;
        }
        try {
            videoCapturer.stopCapture();
            capturing = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOutputFormat(VideoSourceFormat format) {
        outputFormat = format;
        // Before the source exists, the format is only stored for getOutputFormat.
        if (videoSource != null) {
            Logger.debug(logTag, "setSourceFormat " + format);
            videoSource.adaptOutputFormat(format.width, format.height, format.fps);
        }
    }

    abstract VideoCapturer createCapturer();


    @Override
    public MediaStreamTrack createMediaStreamTrack(String id) {
        return videoSource == null ? null : factory.createVideoTrack(id, videoSource);
    }

    @Override
    public void dispose(TrackSourceOwner owner) {
        stopCapture();

        if (null != surfaceTextureHelper) {
            // The limiter was bound to the helper's handler, so it is released on that thread,
            // blocking, before the helper is disposed below.
            ThreadUtils.invokeAtFrontUninterruptibly(surfaceTextureHelper.getHandler(), () -> {
                releaseFrameRateLimiter();
            });
        }

        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        // Only the reference is dropped here; subclasses dispose their own capturer after calling
        // this.
        videoCapturer = null;
    }

    private void releaseFrameRateLimiter() {
        if (frameRateLimiter != null) {
            frameRateLimiter.release();
        }
    }

    public VideoSourceFormat getOutputFormat() {
        return outputFormat;
    }

    void onFrame(VideoFrame frame) {
        if (renderer != null) {
            renderer.onFrame(frame);
        }
    }
}
