/*
 * Network quality grades, each tied to an int code from 0 for INVALID to 4 for POOR.
 */
package com.qiniu.droid.rtc;

public enum QNNetworkGrade {
    INVALID(0),
    EXCELLENT(1),
    GOOD(2),
    FAIR(3),
    POOR(4);

    private final int mValue;

    QNNetworkGrade(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Linear search by code: 3 maps to FAIR, while an unmatched code such as 7 or -1 maps to
     * INVALID.
     */
    public static QNNetworkGrade valueOf(int value) {
        for (QNNetworkGrade grade : values()) {
            if (grade.mValue == value) {
                return grade;
            }
        }
        return INVALID;
    }
}
