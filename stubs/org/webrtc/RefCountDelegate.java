// Part of the org.webrtc stand-in (the native media engine is not on this JVM): the reference count
// shared by its frame buffers; the release callback runs when the count reaches zero.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

class RefCountDelegate {
    private final AtomicInteger refCount = new AtomicInteger(1);
    private final Runnable releaseCallback;

    RefCountDelegate(Runnable releaseCallback) {
        this.releaseCallback = releaseCallback;
    }

    void retain() {
        if (refCount.incrementAndGet() < 2)
            throw new IllegalStateException("retain() called on an object with refcount < 1");
    }

    void release() {
        int count = refCount.decrementAndGet();
        if (count < 0)
            throw new IllegalStateException("release() called on an object with refcount < 1");
        if (count == 0 && releaseCallback != null)
            releaseCallback.run();
    }
}
