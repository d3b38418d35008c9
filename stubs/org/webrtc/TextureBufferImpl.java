// Stand-in for the WebRTC SDK's TextureBufferImpl (no GL on this JVM), written from this project's
// callers: it converts through its YuvConverter on its handler.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl extends RefCountedBuffer implements VideoFrame.TextureBuffer {
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;

    /**
     * Drops type, id and matrix; WebRTC keeps them.
     */
    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        super(width, height, releaseCallback);
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        return ThreadUtils.invokeAtFrontUninterruptibly(toI420Handler, () -> yuvConverter.convert(this));
    }
}
