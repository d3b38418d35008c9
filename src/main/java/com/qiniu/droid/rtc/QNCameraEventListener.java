/*
 * Callback for camera capture start, capture stop and error messages.
 */
package com.qiniu.droid.rtc;

public interface QNCameraEventListener {
    void onCaptureStarted();

    void onCaptureStopped();

    void onError(String errorMessage);
}
