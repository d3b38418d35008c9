/*
 * Client roles, broadcaster and audience, each carrying a fixed integer code returned by getValue.
 */
package com.qiniu.droid.rtc;

public enum QNClientRole {
    BROADCASTER(0),
    AUDIENCE(1);

    private final int mValue;

    QNClientRole(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
