// Stand-in for the WebRTC SDK's VideoSource (the native media engine is not on this JVM), written
// from this project's callers: frames given to its capturer observer go to the tracks made from it.
// After adaptOutputFormat, frames that come sooner than 1/fps after the last one passed are dropped,
// and frames larger than the format are scaled down to its size (nearest neighbour, as I420).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    private final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
    private volatile boolean disposed;
    private volatile int width;
    private volatile int height;
    private volatile long minIntervalNs;
    private long nextTimestampNs;

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        // Ignored here; WebRTC sets the source state from success.
        @Override
        public void onCapturerStarted(boolean success) {
        }

        @Override
        public void onCapturerStopped() {
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            if (disposed || (minIntervalNs > 0 && frame.getTimestampNs() < nextTimestampNs))
                return;
            nextTimestampNs = frame.getTimestampNs() + minIntervalNs;
            VideoFrame.Buffer buffer = frame.getBuffer();
            VideoFrame adapted = width > 0 && buffer.getWidth() * buffer.getHeight() > width * height
                    ? new VideoFrame(scale(buffer, width, height), frame.getRotation(), frame.getTimestampNs())
                    : frame;
            for (VideoTrack track : tracks) {
                track.onFrame(adapted);
            }
            if (adapted != frame)
                adapted.release();
        }
    };

    private static JavaI420Buffer scale(VideoFrame.Buffer buffer, int width, int height) {
        VideoFrame.I420Buffer src = buffer.toI420();
        JavaI420Buffer dst = JavaI420Buffer.allocate(width, height);
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int srcChromaWidth = (src.getWidth() + 1) / 2;
        int srcChromaHeight = (src.getHeight() + 1) / 2;
        scalePlane(src.getDataY(), src.getStrideY(), src.getWidth(), src.getHeight(), dst.getDataY(), width, height);
        scalePlane(src.getDataU(), src.getStrideU(), srcChromaWidth, srcChromaHeight, dst.getDataU(), chromaWidth, chromaHeight);
        scalePlane(src.getDataV(), src.getStrideV(), srcChromaWidth, srcChromaHeight, dst.getDataV(), chromaWidth, chromaHeight);
        src.release();
        return dst;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int srcWidth, int srcHeight, ByteBuffer dst,
                                   int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(y * width + x, src.get(y * srcHeight / height * srcStride + x * srcWidth / width));
            }
        }
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    /**
     * Frames are scaled to exactly width x height; WebRTC takes the larger side as landscape width
     * and fits either orientation.
     */
    public void adaptOutputFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        minIntervalNs = fps > 0 ? 1_000_000_000L / fps : 0;
    }

    void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    void removeTrack(VideoTrack track) {
        tracks.remove(track);
    }

    public void dispose() {
        disposed = true;
        tracks.clear();
    }
}
