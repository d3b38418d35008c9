package com.qiniu.droid.rtc.signal;

import com.qiniu.droid.rtc.engine.RtcResult;

import org.json.JSONObject;

/**
 * onResponse gets the reply to a request, or its timeout (code 21004); onFailure gets a reply that
 * arrives after the timeout.
 */
public interface SignalCallback {
    /**
     * A timed-out request arrives here with code 21004.
     */
    void onResponse(SignalType type, RtcResult result, JSONObject message);

    void onFailure(SignalType type, RtcResult result, JSONObject message);
}
