/*
 * Video scaling modes, each carrying a string name, aspectFill or aspectFit, returned by getMode.
 */
package com.qiniu.droid.rtc;

public enum QNRenderMode {
    ASPECT_FILL("aspectFill"),
    ASPECT_FIT("aspectFit");

    private final String mMode;

    QNRenderMode(String mode) {
        mMode = mode;
    }

    public String getMode() {
        return mMode;
    }
}
