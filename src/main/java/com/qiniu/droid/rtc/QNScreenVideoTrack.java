package com.qiniu.droid.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.droid.rtc.capture.screen.ScreenCapture;
import com.qiniu.droid.rtc.http.Logger;

public interface QNScreenVideoTrack extends QNLocalVideoTrack {
    String TAG = "QNScreenVideoTrack";

    /**
     * 屏幕采集权限申请的 request code
     */
    int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;

    /**
     * 申请屏幕共享权限
     *
     * @param activity - Activity，用于申请权限
     * @return 设备 API >= 21（Android 5.0）时，返回 true，否则，返回 false
     */
    static boolean requestPermission(Activity activity) {
        // true only means the permission request was started. Whether it was granted is known from
        // checkActivityResult.
        if (isScreenCaptureSupported()) {
            ScreenCapture.requestPermission(activity);
            return true;
        } else {
            Logger.error(TAG, "OS API < 21, unable to use screen capture");
            return false;
        }
    }

    /**
     * 设备是否支持屏幕采集
     *
     * @return 设备 API >= 21（Android 5.0）时，返回 true，否则，返回 false。
     */
    static boolean isScreenCaptureSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * 校验用户授权结果
     *
     * @param requestCode activity request code
     * @param resultCode  activity result code
     * @param data        申请授权返回结果
     * @return 授权是否成功
     */
    static boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        return ScreenCapture.checkActivityResult(requestCode, resultCode, data);
    }
}
