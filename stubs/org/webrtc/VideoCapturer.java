// Stand-in for the WebRTC SDK's VideoCapturer (the native media engine is not on this JVM), written
// from this project's callers: a capturer hands its frames to the observer it is initialized with.
package org.webrtc;

import android.content.Context;

/**
 * WebRTC's interface also declares changeCaptureFormat.
 */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();

    boolean isScreencast();
}
