/*
 * Describes why a connection ended, as a reason plus an error code and message; the
 * package-private fields are filled in by code in the same package.
 */
package com.qiniu.droid.rtc;

public class QNConnectionDisconnectedInfo {

    public enum Reason {
        LEAVE,
        KICKED_OUT,
        ROOM_CLOSED,
        ROOM_FULL,
        ERROR
    }

    Reason reason;
    String errorMessage;
    int errorCode;

    public Reason getReason() {
        return reason;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
