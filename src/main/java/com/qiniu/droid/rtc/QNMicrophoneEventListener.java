/*
 * Callback for microphone recording errors, with a code and a message.
 */
package com.qiniu.droid.rtc;

public interface QNMicrophoneEventListener {
    void onRecordError(int errorCode, String message);
}
