/*
 * Immutable pair of uplink and downlink network grades.
 */
package com.qiniu.droid.rtc;

public class QNNetworkQuality {
    private final QNNetworkGrade mUplinkNetworkGrade;
    private final QNNetworkGrade mDownlinkNetworkGrade;

    public QNNetworkQuality(QNNetworkGrade uplinkNetworkGrade, QNNetworkGrade downlinkNetworkGrade) {
        // Grades are stored as given; nothing replaces a null with INVALID.
        mUplinkNetworkGrade = uplinkNetworkGrade;
        mDownlinkNetworkGrade = downlinkNetworkGrade;
    }

    public QNNetworkGrade getUplinkNetworkGrade() {
        return mUplinkNetworkGrade;
    }

    public QNNetworkGrade getDownlinkNetworkGrade() {
        return mDownlinkNetworkGrade;
    }

    @Override
    public String toString() {
        // Prints enum names, for example {uplink: GOOD, downlink: POOR}; a null grade prints as
        // null.
        return "{uplink: " + mUplinkNetworkGrade + ", downlink: " + mDownlinkNetworkGrade + "}";
    }
}
