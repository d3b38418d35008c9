/*
 * Receives signaling errors, each carried as an RtcResult.
 */
package com.qiniu.droid.rtc.engine;

public interface ErrorHandler {
    void onSignalError(RtcResult error);
}
