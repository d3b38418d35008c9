/*
 * Lets application code feed WebRTC frames directly, with no device behind it. Start and stop only
 * flip a flag and notify the observer, and start always reports success.
 */
package com.qiniu.droid.rtc.capture.external;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Capturer for frames the application pushes: they go to the observer while capture is started.
 */
public class ExternalVideoCapturer implements VideoCapturer {
    private volatile CapturerObserver observer;
    private volatile boolean capturing;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // The requested size and rate are ignored, so frames keep the size they are pushed with.
        capturing = true;
        if (observer != null) {
            observer.onCapturerStarted(true);
        }
    }

    @Override
    public void stopCapture() {
        capturing = false;
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    @Override
    public void dispose() {
        capturing = false;
        // After dispose, start and stop reach no observer and deliverFrame drops every frame,
        // until initialize sets an observer again.
        observer = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public void deliverFrame(VideoFrame frame) {
        // The volatile observer is read once, so a concurrent dispose cannot null it between the
        // check and the call.
        CapturerObserver frameObserver = observer;
        if (capturing && frameObserver != null) {
            frameObserver.onFrameCaptured(frame);
        }
    }
}
