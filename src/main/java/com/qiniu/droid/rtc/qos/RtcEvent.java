/*
 * An event takes its type, and optionally a result and session id, at construction; reporters then
 * fill the public params map. toJson serializes the event when it is queued. The timestamp is
 * taken at construction, not at serialization. Fixed keys are written first and params last in
 * insertion order, so a param sharing a fixed key's name replaces that value.
 */
package com.qiniu.droid.rtc.qos;

import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.http.JsonUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One QoS event: its type, the time it was made, the result and peer-connection session it
 * belongs to when given, and the parameters the reporter fills in.
 */
public class RtcEvent {
    public final Map<String, Object> params = new LinkedHashMap<>();
    private final RtcEventType type;
    private final RtcResult result;
    private final String pcSessionId;
    private final long timestamp = System.currentTimeMillis();

    public RtcEvent(RtcEventType type) {
        this(type, null, null);
    }

    public RtcEvent(RtcEventType type, RtcResult result) {
        this(type, result, null);
    }

    public RtcEvent(RtcEventType type, RtcResult result, String pcSessionId) {
        this.type = type;
        this.result = result;
        this.pcSessionId = pcSessionId;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "event", type.name());
        JsonUtil.put(json, "timestamp", timestamp);
        if (result != null) {
            JsonUtil.put(json, "error_code", result.getCode());
            // A result always writes error_code, but a success result sends an empty message, so
            // only failures carry text.
            JsonUtil.put(json, "error_message", result.isSuccess() ? "" : result.getMessage());
        }
        if (pcSessionId != null) {
            JsonUtil.put(json, "pc_session_id", pcSessionId);
        }
        for (Map.Entry<String, Object> param : params.entrySet()) {
            JsonUtil.put(json, param.getKey(), param.getValue());
        }
        return json;
    }
}
