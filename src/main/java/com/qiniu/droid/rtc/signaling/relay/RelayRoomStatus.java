/*
 * Parses a media relay state notification into one RelayRoomInfo, leaving status null when the
 * room id has no colon.
 */
package com.qiniu.droid.rtc.signaling.relay;

import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.signal.SignalType;

import org.json.JSONObject;

/**
 * 网关实时转发状态结构
 */
public class RelayRoomStatus {
    public static final SignalType TYPE = SignalType.ON_MEDIA_RELAY_STATE;
    public final RelayRoomInfo status;

    public RelayRoomStatus(JSONObject json) {
        int state = json.optInt("state");
        String roomId = json.optString("roomid");
        // The second colon-separated part becomes the room name, e.g. "a:room1" gives room1 and
        // "a:b:c" gives b; a missing roomid comes back from optString as an empty string, which
        // splits into one part.
        String[] rt = roomId.split(":");
        if (rt.length < 2) {
            status = null;
            return;
        }
        String room = rt[1];
        String roomIid = json.optString("roomiid");
        String roomServerId = json.optString("roomserverid");
        String playerId = json.optString("playerid");
        // The full roomid is kept next to the extracted name, and the numeric state is mapped
        // through QNMediaRelayState.parseFrom.
        status = new RelayRoomInfo(QNMediaRelayState.parseFrom(state), room, roomId, roomIid, roomServerId, playerId);
    }
}
