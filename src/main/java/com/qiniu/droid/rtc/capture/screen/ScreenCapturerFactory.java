/*
 * Builds a screen capturer from the consent kept by ScreenCapture; without consent it logs and
 * returns null.
 */
package com.qiniu.droid.rtc.capture.screen;

import android.content.Intent;

import com.qiniu.droid.rtc.http.Logger;

import org.webrtc.VideoCapturer;

public class ScreenCapturerFactory {
    private static final String TAG = "ScreenCapturerFactory";

    /**
     * Null until the user has granted screen capture (ScreenCapture.checkActivityResult).
     */
    public static VideoCapturer create() {
        Intent permissionData = ScreenCapture.getPermissionData();
        if (permissionData == null) {
            Logger.error(TAG, "no screen capture permission, request it first");
            return null;
        }
        // The intent is read at creation, so a later grant does not change this capturer.
        return new ScreenCapturer(permissionData);
    }
}
