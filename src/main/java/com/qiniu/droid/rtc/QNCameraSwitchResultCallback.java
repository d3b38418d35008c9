/*
 * Outcome of a camera switch: whether the front camera is now in use, or an error message.
 */
package com.qiniu.droid.rtc;

public interface QNCameraSwitchResultCallback {
    void onSwitched(boolean isFrontCamera);

    void onError(String errorMessage);
}
