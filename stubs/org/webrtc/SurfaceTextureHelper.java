// Stand-in for the WebRTC SDK's SurfaceTextureHelper (no GL or SurfaceTexture on this JVM), written
// from this project's callers: it owns the capture thread whose handler capturers post to.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final HandlerThread thread;
    private final Handler handler;

    private SurfaceTextureHelper(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // The shared context is ignored here; WebRTC builds the helper's EGL context from it.
        return new SurfaceTextureHelper(threadName);
    }

    public Handler getHandler() {
        return handler;
    }

    public void dispose() {
        thread.quitSafely();
    }
}
