/*
 * Turns a relay configuration into destination objects keyed by room name. Each destination's app
 * id, room name and user id come from the third colon-separated part of its relay token. A
 * destination starts with no relay access token and UNKNOWN state; MediaRelay fills in
 * relayAccessToken later from its token request.
 */
package com.qiniu.droid.rtc.track2.relay;

import android.text.TextUtils;

import com.qiniu.droid.rtc.http.IdGenerator;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayInfo;
import com.qiniu.droid.rtc.QNMediaRelayState;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RelayDestination {
    public final String token;
    public final String appId;
    public final String roomName;
    public final String userId;
    /**
     * Mutable, unlike the other fields: null until set from the relay token response.
     */
    public String relayAccessToken;
    public QNMediaRelayState state;

    public RelayDestination(String token, String appId, String roomName, String userId) {
        this.token = token;
        this.appId = appId;
        this.roomName = roomName;
        this.userId = userId;
        this.relayAccessToken = null;
        this.state = QNMediaRelayState.UNKNOWN;
    }


    public static class RelayDestinationParser {
        /**
         * All-or-nothing: an empty list or any invalid entry makes the whole result null, which
         * MediaRelay reports as an invalid token.
         */
        public static Map<String, RelayDestination> parseDestinations(QNMediaRelayConfiguration configuration) {
            if (configuration.getDestRoomInfoList().isEmpty()) {
                Logger.error("RTCMediaRelay", "QNMediaRelayConfiguration with empty Destination Info");
                return null;
            }

            Map<String, RelayDestination> relayDestinationMap = new HashMap<>();
            for (QNMediaRelayInfo mediaRelayInfo : configuration.getDestRoomInfoList()) {
                RelayDestination relayDestination = parseDestination(mediaRelayInfo);
                if (relayDestination == null) {
                    return null;
                }
                // Keyed by the configured room name, which parseDestination has checked against
                // the token's. A repeated room name replaces the earlier entry.
                relayDestinationMap.put(mediaRelayInfo.getRoomName(), relayDestination);
            }
            return relayDestinationMap;
        }

        public static RelayDestination parseDestination(QNMediaRelayInfo mediaRelayInfo) {
            if (TextUtils.isEmpty(mediaRelayInfo.getRelayToken()) || TextUtils.isEmpty(mediaRelayInfo.getRoomName())) {
                Logger.error("RTCMediaRelay", "QNMediaRelayInfo destination relayToken/roomName should not be null or empty");
                return null;
            }

            String token = mediaRelayInfo.getRelayToken();
            // the token has three colon-separated parts, the last one carries the encoded payload
            String[] parts = token.split(":");
            // split drops trailing empty strings, so "a:b:" gives two parts and is rejected, while
            // "a:b:c" passes.
            if (parts.length != 3) {
                return null;
            }

            String tokenPayloadJwe = parts[2];
            String tokenJson = IdGenerator.decode(tokenPayloadJwe);
            if (tokenJson == null) {
                Logger.error("RTCMediaRelay", "fail to parse destination QNMediaRelayInfo");
                return null;
            }

            try {
                JSONObject tokenObj = new JSONObject(tokenJson);
                // Missing fields become empty strings, so only a missing or differing roomName is
                // rejected below; appId and userId may end up empty.
                String destAppId = tokenObj.optString("appId");
                String destRoomName = tokenObj.optString("roomName");
                String destUserId = tokenObj.optString("userId");
                // verify destination room name
                if (!mediaRelayInfo.getRoomName().equals(destRoomName)) {
                    return null;
                }
                // The full relay token is kept, because MediaRelay sends it in the relay token
                // request.
                return new RelayDestination(token, destAppId, destRoomName, destUserId);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
