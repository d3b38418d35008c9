package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

/**
 * The frame-keeping QNSurfaceView and QNTextureView share: between init and release it keeps the
 * last frame it received.
 */
class FrameKeeper {
    private boolean initialized;
    private VideoFrame lastFrame;

    synchronized void init() {
        initialized = true;
    }

    synchronized void onFrame(VideoFrame frame) {
        // Frames that arrive before init or after release are dropped, not retained.
        if (!initialized) {
            return;
        }
        VideoFrame last = lastFrame;
        // Retaining the new frame before releasing the old one keeps a frame passed in twice from
        // being freed while still held.
        frame.retain();
        lastFrame = frame;
        if (last != null) {
            last.release();
        }
    }

    synchronized VideoFrame getLastFrame() {
        return lastFrame;
    }

    synchronized void release() {
        initialized = false;
        if (lastFrame != null) {
            lastFrame.release();
            lastFrame = null;
        }
    }
}
