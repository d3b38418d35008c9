/*
 * Builds the JSON body of an update-media-relay message, in the same shape StartRelayRequest
 * produces. toJson writes a sourceInfo object with empty roomName, playerId and token, then one
 * destinationInfos entry per destination, keyed by its room name.
 */
package com.qiniu.droid.rtc.signaling.relay;

import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.track2.relay.RelayDestination;

import java.util.Map;

import org.json.JSONObject;

/**
 * 请求网关更新转发请求协议数据
 */
public class UpdateRelayRequest {
    public static final SignalType TYPE = SignalType.UPDATE_MEDIA_RELAY;
    /**
     * The caller's map is stored by reference, so changes made before toJson show up in the
     * output; only its values are read, not its keys.
     */
    private final Map<String, RelayDestination> rooms;

    /**
     * 创建一个请求网关更新转发请求协议数据对象
     */
    public UpdateRelayRequest(Map<String, RelayDestination> rooms) {
        this.rooms = rooms;
    }

    /**
     * 将结构体转换成 JSONObject
     *
     * @return JSONObject 对象
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        JSONObject sourceInfo = new JSONObject();
        JsonUtil.put(sourceInfo, "roomName", "");
        JsonUtil.put(sourceInfo, "playerId", "");
        JsonUtil.put(sourceInfo, "token", "");
        JsonUtil.put(json, "sourceInfo", sourceInfo);

        JSONObject destinationInfos = new JSONObject();
        // Destinations sharing a roomName overwrite each other and the last one iterated wins,
        // e.g. two entries for room r yield a single r entry.
        for (RelayDestination item : this.rooms.values()) {
            JSONObject room = new JSONObject();
            JsonUtil.put(room, "roomName", item.roomName);
            JsonUtil.put(room, "playerId", item.userId);
            // A null relayAccessToken is replaced by an empty string, so each destination still
            // gets a token value.
            JsonUtil.put(room, "token", item.relayAccessToken == null ? "" : item.relayAccessToken);
            JsonUtil.put(destinationInfos, item.roomName, room);
        }
        JsonUtil.put(json, "destinationInfos", destinationInfos);
        return json;
    }
}
