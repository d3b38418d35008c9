package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.capture.CameraCapturer;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Camera source: camera frames pass the frame rate limiter onto the capture thread, then go to
 * this source's listeners and sinks and back to the capturer for its observer and preview views.
 */
public class CameraVideoTrackSource extends VideoCaptureSource {
    private final QNCameraFacing cameraFacing;
    private CameraCapturer cameraCapturer;

    public CameraVideoTrackSource(Context context, PeerConnectionFactory factory, EglBase.Context eglContext,
                                  QNCameraFacing cameraFacing) {
        super("VideoTrackCamera", context, factory, eglContext);
        this.cameraFacing = cameraFacing;
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_CAMERA;
    }

    @Override
    VideoCapturer createCapturer() {
        // The capturer is built once and reused; repeated calls return the same one until dispose
        // clears it.
        if (cameraCapturer == null) {
            cameraCapturer = new CameraCapturer(cameraFacing, frame -> frameRateLimiter.onFrame(frame, this::deliverFrame));
        }
        return cameraCapturer;
    }

    private void deliverFrame(VideoFrame frame) {
        // Runs on the capture thread after the limiter. Listeners and sinks get the frame before
        // the capturer passes it to its observer and preview.
        onFrame(frame);
        cameraCapturer.deliverFrame(frame);
    }

    @Override
    public void dispose(TrackSourceOwner owner) {
        super.dispose(owner);
        // The capturer is dropped after dispose, so a later createCapturer builds a fresh one.
        if (cameraCapturer != null) {
            cameraCapturer.dispose();
            cameraCapturer = null;
        }
    }
}
