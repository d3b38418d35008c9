// Stand-in for the room server's media relay, written from MediaRelay and the relay signalling types
// (gaps/signal-qos-relay.md §4): the relay-token HTTP endpoint, start/update/stop-media-relay with each
// destination room's state, and on-media-relay-state when a room being relayed to closes. A state is
// the ordinal QNMediaRelayState.parseFrom reads; every one is computed from what the clients sent.
package standin.roomserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

public class RelayHandlers {
    static final int SUCCESS = 1;
    static final int STOPPED = 2;
    static final int INVALID_TOKEN = 3;
    static final int NO_ROOM = 4;
    static final int ROOM_CLOSED = 5;
    private static final String ACCESS_PREFIX = "relay.";

    private final StandInRoomServer server;
    /** The rooms each source user relays to. */
    private final Map<StandInRoomServer.Peer, Set<String>> relays = new HashMap<>();

    RelayHandlers(StandInRoomServer server) {
        this.server = server;
        server.onHttp("/v3/apps/([^/]+)/rooms/([^/]+)/relay/token", this::relayToken);
        server.on("start-media-relay", (peer, msg) -> relay(peer, msg, false, "start-media-relay-res"));
        server.on("update-media-relay", (peer, msg) -> relay(peer, msg, true, "update-media-relay-res"));
        server.on("stop-media-relay", this::stop);
        server.onRoomClosed(this::roomClosed);
    }

    /** Issues a relay access token for a relay token that names the app, room and user of the request. */
    private JSONObject relayToken(Matcher path, Map<String, String> query, byte[] body) throws JSONException {
        JSONObject token = StandInRoomServer.decodePayload(query.get("token"), ":", 2);
        if (token == null || !token.getString("appId").equals(path.group(1))
                || !token.getString("roomName").equals(path.group(2)) || !token.getString("userId").equals(query.get("user"))) {
            throw new IllegalArgumentException("invalid relay token");
        }
        return new JSONObject().put("relayToken", ACCESS_PREFIX + StandInRoomServer.encode(token) + ".unsigned");
    }

    /** A start relays to the requested rooms afresh; an update also reports the rooms it drops as stopped. */
    private void relay(StandInRoomServer.Peer peer, JSONObject msg, boolean update, String label) throws JSONException {
        JSONObject infos = msg.optJSONObject("destinationInfos");
        Set<String> relayed = new HashSet<>();
        JSONObject status = new JSONObject();
        for (Iterator<String> names = infos == null ? Collections.emptyIterator() : infos.keys(); names.hasNext(); ) {
            String name = names.next();
            String accessToken = infos.getJSONObject(name).optString("token");
            JSONObject token = accessToken.startsWith(ACCESS_PREFIX) ? StandInRoomServer.decodePayload(accessToken, "\\.", 1) : null;
            int state = SUCCESS;
            if (token == null || !name.equals(token.getString("roomName"))) {
                state = INVALID_TOKEN;
            } else if (server.room(name) == null) {
                state = NO_ROOM;
            } else {
                relayed.add(name);
            }
            status.put(name, status(peer, name, state));
        }
        Set<String> previous = relays.put(peer, relayed);
        for (String name : update && previous != null ? previous : Collections.<String>emptySet()) {
            if (!status.has(name)) {
                status.put(name, status(peer, name, STOPPED));
            }
        }
        peer.reply(label, msg, new JSONObject().put("status", status));
    }

    private void stop(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        Set<String> relayed = relays.remove(peer);
        JSONObject status = new JSONObject();
        for (String name : relayed == null ? Collections.<String>emptySet() : relayed) {
            status.put(name, status(peer, name, STOPPED));
        }
        peer.reply("stop-media-relay-res", msg, new JSONObject().put("status", status));
    }

    private void roomClosed(StandInRoomServer.Room room) {
        relays.keySet().removeIf(peer -> !peer.joined());
        for (Map.Entry<StandInRoomServer.Peer, Set<String>> relay : relays.entrySet()) {
            if (relay.getValue().remove(room.name)) {
                try {
                    relay.getKey().send("on-media-relay-state", status(relay.getKey(), room.name, ROOM_CLOSED));
                } catch (JSONException ignored) {
                }
            }
        }
    }

    private static JSONObject status(StandInRoomServer.Peer peer, String roomName, int state) throws JSONException {
        return new JSONObject().put("state", state).put("roomid", peer.room.appId + ":" + roomName)
                .put("roomiid", "").put("roomserverid", "").put("playerid", peer.userId);
    }
}
