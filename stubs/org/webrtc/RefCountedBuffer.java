// Part of the org.webrtc stand-in (the native media engine is not on this JVM): the size and the
// reference count shared by its frame buffers; the release callback runs when the count reaches zero.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

abstract class RefCountedBuffer implements VideoFrame.Buffer {
    final int width;
    final int height;
    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable releaseCallback;

    RefCountedBuffer(int width, int height, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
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
    public void retain() {
        if (refCount.incrementAndGet() < 2)
            throw new IllegalStateException("retain() called on an object with refcount < 1");
    }

    @Override
    public void release() {
        int count = refCount.decrementAndGet();
        if (count < 0)
            throw new IllegalStateException("release() called on an object with refcount < 1");
        if (count == 0 && releaseCallback != null)
            releaseCallback.run();
    }
}
