package com.qiniu.droid.rtc.signaling.relay;

import com.qiniu.droid.rtc.QNMediaRelayState;

/**
 * The relay status of one destination room, as the server reports it.
 */
public class RelayRoomInfo {
    /**
     * Both fields are fixed at construction, so a new report needs a new instance.
     */
    public final QNMediaRelayState state;
    public final String roomName;

    public RelayRoomInfo(QNMediaRelayState state, String roomName, String roomId, String roomIid,
                         String roomServerId, String playerId) {
        this.state = state;
        this.roomName = roomName;
    }
}
