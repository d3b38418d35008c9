/*
 * Supplies a screen capturer to the shared capture pipeline. The capturer is created on first
 * request and only when screen capture is supported, so an unsupported device yields null and
 * startCapture fails with a log. dispose lets the base class stop capture and free the source
 * first, then disposes the capturer.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.capture.screen.ScreenCapturerFactory;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;

public class ScreenVideoTrackSource extends VideoCaptureSource {
    private VideoCapturer screenCapturer;

    public ScreenVideoTrackSource(Context context, PeerConnectionFactory factory,
                                  EglBase.Context eglContext) {
        super("VideoTrackScreen", context, factory, eglContext);
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_SCREEN;
    }

    @Override
    VideoCapturer createCapturer() {
        // Returns the cached capturer so repeated start calls reuse one instance.
        if (screenCapturer != null) {
            return screenCapturer;
        }

        if (QNScreenVideoTrack.isScreenCaptureSupported()) {
            screenCapturer = ScreenCapturerFactory.create();
        }
        return screenCapturer;
    }

    @Override
    public void dispose(TrackSourceOwner owner) {
        super.dispose(owner);
        if (screenCapturer != null) {
            screenCapturer.dispose();
            screenCapturer = null;
        }
    }
}
