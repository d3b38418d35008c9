/*
 * Immutable error report for live streaming: which operation failed, a code and a message.
 */
package com.qiniu.droid.rtc;

public class QNLiveStreamingErrorInfo {

    /**
     * Names the operation that failed: starting, stopping or updating a stream.
     */
    public enum Type {
        START,
        STOP,
        UPDATE
    }

    private final Type mType;
    private final int mCode;
    private final String mMessage;

    public QNLiveStreamingErrorInfo(Type type, int code, String message) {
        mType = type;
        mCode = code;
        mMessage = message;
    }

    public Type getType() {
        return mType;
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
