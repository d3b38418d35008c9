package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A SurfaceView that video tracks play into. Without GL on this host it draws nothing: between
 * init and release it keeps the last frame it received; a mirrored view is flipped horizontally.
 */
public class QNSurfaceView extends SurfaceView implements QNRenderView, VideoSink {
    private final FrameKeeper mFrameKeeper = new FrameKeeper();

    public QNSurfaceView(Context context) {
        super(context);
    }

    public QNSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        mFrameKeeper.init();
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    @Override
    public synchronized void setMirror(boolean mirror) {
        // A scale of -1 flips around the view's pivot, which by default is its centre, so the
        // bounds stay put.
        setScaleX(mirror ? -1f : 1f);
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // Frames that arrive before init or after release are dropped.
        mFrameKeeper.onFrame(frame);
    }

    /**
     * The frame stays valid until the next frame or release; retain it to keep it longer.
     */
    public VideoFrame getLastFrame() {
        return mFrameKeeper.getLastFrame();
    }

    public void release() {
        // Releases the kept frame. A later init starts keeping frames again.
        mFrameKeeper.release();
    }
}
