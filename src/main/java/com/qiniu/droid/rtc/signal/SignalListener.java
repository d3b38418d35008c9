/*
 * Receives each notification message together with its signal type.
 */
package com.qiniu.droid.rtc.signal;

import org.json.JSONObject;

public interface SignalListener {
    void onNotify(SignalType type, JSONObject message);
}
