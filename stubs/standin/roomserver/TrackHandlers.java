// Stand-in room server, track part: answers the peer-connection and track requests of the
// signalling protocol (pubpc, subpc, pub-tracks, unpub-tracks, mute-tracks, sub-tracks,
// unsub-tracks, set-sub-profile) and tells the other users of the room what changed. The room keeps
// each published track keyed by trackid, with the publisher as playerid; every reply is computed
// from what the clients sent. A user may publish only with the publish privilege.
package standin.roomserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TrackHandlers {
    public static final int CODE_NO_SUCH_TRACK = 10031;
    public static final int CODE_NO_PUBLISH_PRIVILEGE = 10051;

    private long lastVersion;
    private final Map<Integer, Set<String>> subscriptions = new HashMap<>();

    public static void register(StandInRoomServer server) {
        TrackHandlers tracks = new TrackHandlers();
        server.on("pubpc", (peer, msg) -> negotiate(peer, msg, "pubpc-res"));
        server.on("subpc", (peer, msg) -> negotiate(peer, msg, "subpc-res"));
        server.on("pub-tracks", tracks::publish);
        server.on("unpub-tracks", tracks::unpublish);
        server.on("mute-tracks", tracks::mute);
        server.on("sub-tracks", tracks::subscribe);
        server.on("unsub-tracks", tracks::unsubscribe);
        server.on("set-sub-profile", tracks::setProfile);
    }

    /** The answer repeats the offer without the tracks it announces: the server sends nothing yet. */
    private static void negotiate(StandInRoomServer.Peer peer, JSONObject msg, String label) throws JSONException {
        StringBuilder answer = new StringBuilder();
        for (String line : msg.optString("sdp").split("\r?\n")) {
            if (!line.startsWith("a=msid:") && !line.startsWith("a=ssrc:")) {
                answer.append(line.replace("a=sendrecv", "a=recvonly")).append("\r\n");
            }
        }
        peer.reply(label, msg, new JSONObject()
                .put("pcid", UUID.randomUUID().toString())
                .put("sdp", answer.toString()));
    }

    private void publish(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        if (peer.privileges == null || !peer.privileges.toString().contains("\"publish\"")) {
            peer.reply("pub-tracks-res", msg, new JSONObject().put("code", CODE_NO_PUBLISH_PRIVILEGE)
                    .put("error", "no publish privilege"));
            return;
        }
        JSONArray added = new JSONArray();
        JSONArray items = tracks(msg);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = new JSONObject(items.getJSONObject(i).toString())
                    .put("playerid", peer.userId)
                    .put("versionid", String.valueOf(++lastVersion));
            peer.room.tracks.put(item.getString("trackid"), item);
            added.put(item);
        }
        peer.reply("pub-tracks-res", msg, new JSONObject());
        peer.room.broadcast("on-add-tracks", new JSONObject().put("tracks", added), peer);
    }

    private void unpublish(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        JSONArray removed = new JSONArray();
        JSONArray items = tracks(msg);
        for (int i = 0; i < items.length(); i++) {
            JSONObject stored = own(peer, items.getJSONObject(i));
            if (stored == null) {
                continue;
            }
            peer.room.tracks.remove(stored.getString("trackid"));
            removed.put(new JSONObject().put("trackid", stored.getString("trackid"))
                    .put("playerid", peer.userId).put("kind", stored.optString("kind")));
        }
        replyIfAsked(peer, "unpub-tracks-res", msg);
        if (removed.length() > 0) {
            peer.room.broadcast("on-remove-tracks", new JSONObject().put("tracks", removed), peer);
        }
    }

    private void mute(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        JSONArray changed = new JSONArray();
        JSONArray items = tracks(msg);
        for (int i = 0; i < items.length(); i++) {
            JSONObject stored = own(peer, items.getJSONObject(i));
            if (stored != null) {
                stored.put("muted", items.getJSONObject(i).optBoolean("muted"));
                changed.put(new JSONObject().put("trackid", stored.getString("trackid")).put("playerid", peer.userId)
                        .put("kind", stored.optString("kind")).put("muted", stored.getBoolean("muted")));
            }
        }
        replyIfAsked(peer, "mute-tracks-res", msg);
        if (changed.length() > 0) {
            peer.room.broadcast("mute-tracks", new JSONObject().put("tracks", changed), peer);
        }
    }

    private void subscribe(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        List<String> wanted = new ArrayList<>();
        JSONArray items = tracks(msg);
        for (int i = 0; i < items.length(); i++) {
            String trackId = items.getJSONObject(i).optString("trackid");
            if (!peer.room.tracks.containsKey(trackId)) {
                peer.reply("sub-tracks-res", msg, new JSONObject().put("code", CODE_NO_SUCH_TRACK)
                        .put("error", "no track " + trackId));
                return;
            }
            wanted.add(trackId);
        }
        subscribed(peer).addAll(wanted);
        peer.reply("sub-tracks-res", msg, new JSONObject().put("sdp", answer(peer)));
    }

    private void unsubscribe(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        JSONArray items = tracks(msg);
        for (int i = 0; i < items.length(); i++) {
            subscribed(peer).remove(items.getJSONObject(i).optString("trackid"));
        }
        peer.reply("unsub-tracks-res", msg, new JSONObject().put("sdp", answer(peer)));
    }

    /** Announces each track the user has subscribed and the room still has, in the section of its kind. */
    private String answer(StandInRoomServer.Peer peer) {
        StringBuilder audio = new StringBuilder("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendonly\r\n");
        StringBuilder video = new StringBuilder("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=sendonly\r\n");
        for (String trackId : subscribed(peer)) {
            JSONObject stored = peer.room.tracks.get(trackId);
            if (stored != null) {
                ("audio".equals(stored.optString("kind")) ? audio : video)
                        .append("a=msid:").append(stored.optString("playerid")).append(' ').append(trackId).append("\r\n");
            }
        }
        return "v=0\r\ns=-\r\nt=0 0\r\n" + audio + video;
    }

    /** The track ids the user has subscribed, by reconnect token: they outlive a reconnection, not a leave. */
    private Set<String> subscribed(StandInRoomServer.Peer peer) {
        return subscriptions.computeIfAbsent(peer.reconnectToken, token -> new LinkedHashSet<>());
    }

    private void setProfile(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        peer.reply("set-sub-profile-res", msg, new JSONObject());
        JSONArray items = tracks(msg);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (peer.room.tracks.containsKey(item.optString("trackid"))) {
                peer.send("on-sub-profile-changed", new JSONObject().put("trackid", item.optString("trackid"))
                        .put("profile", item.optString("profile")));
            }
        }
    }

    /** The stored track the item names, if the sender published it. */
    private static JSONObject own(StandInRoomServer.Peer peer, JSONObject item) {
        JSONObject stored = peer.room.tracks.get(item.optString("trackid"));
        return stored != null && peer.userId.equals(stored.optString("playerid")) ? stored : null;
    }

    private static JSONArray tracks(JSONObject msg) {
        JSONArray tracks = msg.optJSONArray("tracks");
        return tracks == null ? new JSONArray() : tracks;
    }

    private static void replyIfAsked(StandInRoomServer.Peer peer, String label, JSONObject msg) throws JSONException {
        if (msg.has("rpcid")) {
            peer.reply(label, msg, new JSONObject());
        }
    }
}
