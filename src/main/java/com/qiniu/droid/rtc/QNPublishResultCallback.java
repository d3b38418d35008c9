/*
 * Outcome of publishing: success, or an error code and message.
 */
package com.qiniu.droid.rtc;

public interface QNPublishResultCallback {
    void onPublished();

    void onError(int errorCode, String errorMessage);
}
