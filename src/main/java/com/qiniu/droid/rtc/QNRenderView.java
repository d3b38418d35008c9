package com.qiniu.droid.rtc;

/**
 * A view that video tracks can play into: QNSurfaceView or QNTextureView.
 */
public interface QNRenderView {
    /**
     * Both shown views mirror by setting scaleX to -1.
     */
    void setMirror(boolean mirror);
}
