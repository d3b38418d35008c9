/*
 * Fans each incoming WebRTC frame out to an optional NV21 frame listener, any added sinks and one
 * main target, and reports the first frame that reaches the target stage. onFrame and every setter
 * except addSink hold the instance lock, so changes to target, mirror, enabled and callback never
 * land in the middle of a frame's delivery. The listener gets a converted NV21 copy, while the
 * sinks and the target get the original frame.
 */
package com.qiniu.droid.rtc.renderer.nv21;

import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FrameForwardingSink implements VideoSink {
    private VideoSink target;
    /**
     * A copy-on-write list lets addSink work without the lock, and an add during onFrame does not
     * disturb the loop already running.
     */
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private boolean mirror;
    private boolean enabled = true;
    private FirstFrameCallback callback;
    private boolean targetReady = false;
    private boolean firstFrameNotified = false;

    private I420ToNv21Converter converter;
    private QNVideoFrameListener frameListener;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (frameListener != null)
            forwardFrame(frame);
        for (VideoSink sink : sinks)
            sink.onFrame(frame);
        if (target == null)
            return;

        // Only the main target is gated by enabled; the listener and the added sinks still receive
        // frames while it is false.
        if (enabled) {
            target.onFrame(frame);
        }
        if (!targetReady) {
            targetReady = true;
        }

        // Nothing here clears this flag, so the callback fires once per instance, for the first
        // frame after a target exists, even when that frame was not delivered because enabled was
        // false.
        if (!firstFrameNotified) {
            firstFrameNotified = true;
            if (callback != null) {
                callback.onFirstFrame();
            }
        }
    }

    public interface FirstFrameCallback {
        void onFirstFrame();
    }

    public synchronized void setVideoFrameListener(QNVideoFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public synchronized void setSink(VideoSink target) {
        Logger.info("RTCVideoSink", "setTarget()");
        this.target = target;
        if (target != null)
            targetReady = false;
        // Re-applies the stored mirror flag, so a mirror value set before the target existed still
        // takes effect.
        if (target instanceof QNRenderView)
            ((QNRenderView) target).setMirror(mirror);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (target instanceof QNRenderView)
            ((QNRenderView) target).setMirror(mirror);
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void setCallback(FirstFrameCallback callback) {
        this.callback = callback;
    }


    private void forwardFrame(VideoFrame frame) {
        // Created lazily and kept so that its work buffers are reused from frame to frame.
        if (converter == null)
            converter = new I420ToNv21Converter();
        NV21Buffer nv21Buffer = converter.convert(frame.getBuffer());
        frameListener.onYUVFrameAvailable(nv21Buffer.getData(), QNVideoFrameType.YUV_NV21,
                nv21Buffer.getWidth(), nv21Buffer.getHeight(),
                frame.getRotation(), frame.getTimestampNs());
    }
}
