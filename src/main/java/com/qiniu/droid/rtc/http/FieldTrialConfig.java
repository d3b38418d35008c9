/*
 * Supplies the fixed WebRTC field-trial string, enabling the RSFEC trials, used when the
 * peer-connection factory is created.
 */
package com.qiniu.droid.rtc.http;

public class FieldTrialConfig {
    private static final String FIELD_TRIALS = "WebRTC-RSFEC-01-Advertised/Enabled/WebRTC-RSFEC-01/Enabled/";

    public static String getFieldTrials() {
        return FIELD_TRIALS;
    }
}
