package com.qiniu.droid.rtc.source;

import android.os.Handler;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Hands frames on to the capture thread, dropping those that arrive sooner than the frame rate
 * allows. After release, pending and new frames are dropped.
 */
class FrameRateLimiter {
    private final Handler handler;
    private long minIntervalNs;
    private long lastTimestampNs = -1;
    private volatile boolean released;

    FrameRateLimiter(Handler handler) {
        this.handler = handler;
    }

    synchronized void setFrameRate(int fps) {
        // For example, 30 fps gives 33,333,333 ns. Zero or a negative fps means no limit.
        minIntervalNs = fps > 0 ? 1_000_000_000L / fps : 0;
        // Clearing the last timestamp lets the next frame through whatever its time.
        lastTimestampNs = -1;
    }

    void onFrame(VideoFrame frame, VideoSink next) {
        // At 30 fps the cutoff is 24,999,999 ns, so a frame 25 ms after the last one passes.
        synchronized (this) {
            // A frame may come up to a quarter interval early and still count for its slot.
            if (released || (lastTimestampNs >= 0
                    && frame.getTimestampNs() - lastTimestampNs < minIntervalNs * 3 / 4)) {
                return;
            }
            lastTimestampNs = frame.getTimestampNs();
        }
        // The retain keeps the frame alive until the posted task runs. The task releases it
        // whether or not the frame is delivered.
        frame.retain();
        handler.post(() -> {
            // Checked again because release may come after the frame was queued.
            if (!released) {
                next.onFrame(frame);
            }
            frame.release();
        });
    }

    void release() {
        // This only sets a flag; frames already posted still drop their reference when they run.
        released = true;
    }
}
