/*
 * Immutable pair of a numeric result code and message, where only code 0 counts as success and
 * toString prints "[code, message]".
 */
package com.qiniu.droid.rtc.engine;

public class RtcResult {
    private final int code;
    private final String message;

    public RtcResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    @Override
    public String toString() {
        return "[" + code + ", " + message + "]";
    }
}
