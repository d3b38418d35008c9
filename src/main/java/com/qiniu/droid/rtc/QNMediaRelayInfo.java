/*
 * Immutable room name and relay token pair, used for both the source room and the destination
 * rooms of a media relay.
 */
package com.qiniu.droid.rtc;

public class QNMediaRelayInfo {
    private final String mRoomName;
    private final String mRelayToken;

    public QNMediaRelayInfo(String roomName, String relayToken) {
        mRoomName = roomName;
        mRelayToken = relayToken;
    }

    public String getRoomName() {
        return mRoomName;
    }

    public String getRelayToken() {
        return mRelayToken;
    }
}
