/*
 * Represents a stop-media-relay message, whose body carries no fields.
 */
package com.qiniu.droid.rtc.signaling.relay;

import com.qiniu.droid.rtc.signal.SignalType;

import org.json.JSONObject;

/**
 * 请求网关停止转发请求协议数据
 */
public class StopRelayRequest {
    public static final SignalType TYPE = SignalType.STOP_MEDIA_RELAY;

    public StopRelayRequest() {
    }

    /**
     * 将结构体转换成 JSONObject
     *
     * @return JSONObject 对象
     */
    public JSONObject toJson() {
        // A new empty object is returned on each call.
        return new JSONObject();
    }
}
