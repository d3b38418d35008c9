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
 * init and release it keeps the last frame it received and reports first frames and size changes;
 * a mirrored view is flipped horizontally.
 */
public class QNSurfaceView extends SurfaceView implements QNRenderView, VideoSink {
    private RendererCommon.RendererEvents mRendererEvents;
    private RendererCommon.ScalingType mScalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mInitialized;
    private VideoFrame mLastFrame;

    public QNSurfaceView(Context context) {
        super(context);
    }

    public QNSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        mRendererEvents = rendererEvents;
        mInitialized = true;
    }

    public synchronized void setScalingType(RendererCommon.ScalingType scalingType) {
        mScalingType = scalingType;
    }

    @Override
    public synchronized void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!mInitialized) {
            return;
        }
        VideoFrame last = mLastFrame;
        if (mRendererEvents != null) {
            if (last == null) {
                mRendererEvents.onFirstFrameRendered();
            }
            if (last == null || last.getBuffer().getWidth() != frame.getBuffer().getWidth()
                    || last.getBuffer().getHeight() != frame.getBuffer().getHeight()
                    || last.getRotation() != frame.getRotation()) {
                mRendererEvents.onFrameResolutionChanged(frame.getBuffer().getWidth(),
                        frame.getBuffer().getHeight(), frame.getRotation());
            }
        }
        frame.retain();
        mLastFrame = frame;
        if (last != null) {
            last.release();
        }
    }

    /**
     * The frame stays valid until the next frame or release; retain it to keep it longer.
     */
    public synchronized VideoFrame getLastFrame() {
        return mLastFrame;
    }

    public synchronized void release() {
        mInitialized = false;
        mRendererEvents = null;
        if (mLastFrame != null) {
            mLastFrame.release();
            mLastFrame = null;
        }
    }
}
