/*
 * Wraps an audience latency level, which getValue returns unchanged.
 */
package com.qiniu.droid.rtc;

public class QNClientRoleOptions {
    private final int mAudienceLatencyLevel;

    public QNClientRoleOptions(int audienceLatencyLevel) {
        mAudienceLatencyLevel = audienceLatencyLevel;
    }

    public int getValue() {
        return mAudienceLatencyLevel;
    }
}
