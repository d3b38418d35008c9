// Stand-in for the WebRTC SDK's EglBase (no EGL on this JVM), written from this project's callers:
// its context is an opaque token handed to views and capture helpers.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Nothing is freed here, unlike WebRTC, which releases the EGL context.
     */
    public void release() {
    }
}
