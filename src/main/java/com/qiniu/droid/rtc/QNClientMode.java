/*
 * Client modes, RTC and LIVE, each carrying a fixed integer code returned by getValue.
 */
package com.qiniu.droid.rtc;

public enum QNClientMode {
    RTC(0),
    LIVE(1);

    private final int mValue;

    QNClientMode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
