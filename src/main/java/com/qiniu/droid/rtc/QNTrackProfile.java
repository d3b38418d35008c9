/*
 * Three video profile levels: low, medium and high.
 */
package com.qiniu.droid.rtc;

public enum QNTrackProfile {
    LOW,
    MEDIUM,
    HIGH
}
