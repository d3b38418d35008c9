/*
 * Wraps JSONObject.put so a JSONException is logged with its key instead of thrown, leaving that
 * entry absent.
 */
package com.qiniu.droid.rtc.http;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
    private static final String TAG = "JsonUtil";

    public static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            Logger.error(TAG, "put " + key + " failed: " + e.getMessage());
        }
    }
}
