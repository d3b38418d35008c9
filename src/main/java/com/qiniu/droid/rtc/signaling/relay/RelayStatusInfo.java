/*
 * Parses the status object of a relay reply into a map from each of its keys to a RelayRoomInfo.
 * Each key is used as the room name, and its nested object supplies state plus the room, instance,
 * server and player ids.
 */
package com.qiniu.droid.rtc.signaling.relay;

import com.qiniu.droid.rtc.QNMediaRelayState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网关已转发房间信息
 */
public class RelayStatusInfo {
    public final Map<String, RelayRoomInfo> statuses = new HashMap<>();

    public RelayStatusInfo(JSONObject json) {
        JSONObject statusesObj = json.optJSONObject("status");
        // Without a status object the map stays empty.
        if (statusesObj != null) {
            Iterator<String> keys = statusesObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject status = statusesObj.optJSONObject(key);
                // Keys whose value is not a JSON object are skipped, so the map can hold fewer
                // entries than status has keys.
                if (status == null) {
                    continue;
                }
                int state = status.optInt("state");
                String roomId = status.optString("roomid");
                String roomIid = status.optString("roomiid");
                String roomServerId = status.optString("roomserverid");
                String playerId = status.optString("playerid");
                // Missing fields come through as 0 or empty strings; unlike RelayRoomStatus, the
                // key itself is the room name and roomid is stored unsplit.
                statuses.put(key, new RelayRoomInfo(QNMediaRelayState.parseFrom(state), key, roomId, roomIid, roomServerId, playerId));
            }
        }
    }
}
