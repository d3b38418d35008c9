/*
 * Keeps screen capture consent in a process-wide static so that ScreenCapturerFactory.create can
 * later build a capturer from it. requestPermission opens the system consent dialog. The host
 * Activity must pass its onActivityResult arguments to checkActivityResult for the grant to be
 * kept.
 */
package com.qiniu.droid.rtc.capture.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.http.Logger;

/**
 * Asks the user for screen capture and keeps the granted result for ScreenCapturerFactory.
 */
public class ScreenCapture {
    private static final String TAG = "ScreenCapture";

    /**
     * Shared by all callers in the process; the latest granted result replaces any earlier one.
     */
    private static Intent permissionData;

    public static void requestPermission(Activity activity) {
        MediaProjectionManager manager =
                (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The outcome arrives in the activity's onActivityResult under
        // SCREEN_CAPTURE_PERMISSION_REQUEST_CODE.
        activity.startActivityForResult(manager.createScreenCaptureIntent(),
                QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE);
    }

    /**
     * A result for the screen capture request replaces the kept grant; a refusal clears it.
     */
    public static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE) {
            permissionData = resultCode == Activity.RESULT_OK ? data : null;
        }
        // Results for other request codes leave the kept grant untouched but still log and return
        // false.
        if (requestCode != QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE || permissionData == null) {
            Logger.error(TAG, "screen capture permission not granted, request " + requestCode + " result " + resultCode);
            return false;
        }
        return true;
    }

    static Intent getPermissionData() {
        return permissionData;
    }
}
