// Stand-in for the room server's QoS parts, written from RTCRoom (sendQosMessage, handleQosMessages)
// and QosManager (gaps/signal-qos-relay.md §4): send-qos-message goes on to its targets (every other
// user when it names none) as on-qos-messages, and POST /v1/rtcevent takes one gzip-compressed JSON
// batch of QoS events, which it keeps.
package standin.roomserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

public class QosHandlers {
    /** The batches uploaded to /v1/rtcevent, in the order they came. */
    public final List<JSONObject> uploads = Collections.synchronizedList(new ArrayList<>());

    QosHandlers(StandInRoomServer server) {
        server.on("send-qos-message", this::sendQos);
        server.onHttp("/v1/rtcevent", this::upload);
    }

    private void sendQos(StandInRoomServer.Peer from, JSONObject msg) throws JSONException {
        JSONArray target = msg.optJSONArray("target");
        List<Object> targets = new ArrayList<>();
        for (int i = 0; target != null && i < target.length(); i++) {
            targets.add(target.get(i));
        }
        JSONObject message = new JSONObject().put("playerid", from.userId).put("qos", msg.optString("qos"));
        if (msg.has("msgid")) {
            message.put("msgid", msg.getString("msgid"));
        }
        JSONObject notify = new JSONObject().put("messages", new JSONArray().put(message));
        for (StandInRoomServer.Peer p : from.room.peers.values()) {
            if (p != from && (target == null || targets.contains(p.userId))) {
                p.send("on-qos-messages", notify);
            }
        }
        if (msg.has("rpcid")) {
            from.reply("send-qos-message-res", msg, new JSONObject());
        }
    }

    private JSONObject upload(Matcher path, Map<String, String> query, byte[] body) throws IOException, JSONException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            JSONObject batch = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            batch.getJSONArray("items");
            uploads.add(batch);
            return new JSONObject();
        }
    }
}
