/*
 * Engine settings with one fixed value, the PREFER_UDP transport policy, which can be written out
 * as JSON.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.http.JsonUtil;

import org.json.JSONObject;

public class QNRTCSetting {

    public enum TransportPolicy {
        PREFER_UDP
    }

    private final TransportPolicy mTransportPolicy = TransportPolicy.PREFER_UDP;

    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    public JSONObject toJsonObjectForSetting() {
        JSONObject jsonObject = new JSONObject();
        // Writes the enum name, so the object holds transport_policy set to PREFER_UDP.
        JsonUtil.put(jsonObject, "transport_policy", mTransportPolicy.name());
        return jsonObject;
    }
}
