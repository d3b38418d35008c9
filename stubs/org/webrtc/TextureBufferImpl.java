// Stand-in for the WebRTC SDK's TextureBufferImpl (no GL on this JVM), written from this project's
// callers: it holds the texture description and converts through its YuvConverter on its handler.
package org.webrtc;

import android.graphics.Matrix;
import android.os.Handler;

public class TextureBufferImpl implements VideoFrame.TextureBuffer {
    private final int width;
    private final int height;
    private final Type type;
    private final int id;
    private final Matrix transformMatrix;
    private final Handler toI420Handler;
    private final YuvConverter yuvConverter;
    private final RefCountDelegate refCount;

    public TextureBufferImpl(int width, int height, Type type, int id, Matrix transformMatrix,
                             Handler toI420Handler, YuvConverter yuvConverter, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.type = type;
        this.id = id;
        this.transformMatrix = transformMatrix;
        this.toI420Handler = toI420Handler;
        this.yuvConverter = yuvConverter;
        this.refCount = new RefCountDelegate(releaseCallback);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        if (toI420Handler == null)
            return yuvConverter.convert(this);
        return ThreadUtils.invokeAtFrontUninterruptibly(toI420Handler, () -> yuvConverter.convert(this));
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }
}
