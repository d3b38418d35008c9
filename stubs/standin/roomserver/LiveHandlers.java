// Stand-in room server, live part: forward jobs (direct live streaming), merge jobs (transcoding)
// and their tracks, and the privilege change a client role switch asks for. Each room keeps its jobs
// by id with the user that made them; a job may only name tracks published in the room. A user's
// privileges (first those its auth asked for) are replaced by what it sets; one left without the
// publish privilege has its tracks removed. Every reply is computed from what the clients sent.
package standin.roomserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LiveHandlers {
    public static final int CODE_NOT_FOUND = 10082;

    private final StandInRoomServer server;
    private final Map<StandInRoomServer.Room, Map<String, Job>> jobs = new HashMap<>();

    private static class Job {
        final String owner;
        final String kind;
        final JSONObject request;
        final Set<String> tracks = new LinkedHashSet<>();

        Job(String owner, String kind, JSONObject request) {
            this.owner = owner;
            this.kind = kind;
            this.request = request;
        }
    }

    public LiveHandlers(StandInRoomServer server) {
        this.server = server;
        server.on("create-forward-job", (peer, msg) -> create(peer, msg, "forward", "create-forward-job-res", "on-job-connected"));
        server.on("create-merge-job", (peer, msg) -> create(peer, msg, "merge", "create-merge-job-res", "on-merge-job-connected"));
        server.on("stop-forward", (peer, msg) -> stop(peer, msg, "forward", "on-job-disconnected"));
        server.on("stop-merge", (peer, msg) -> stop(peer, msg, "merge", "on-merge-job-disconnected"));
        server.on("update-merge-tracks", this::updateTracks);
        server.on("set-privileges", LiveHandlers::setPrivileges);
        server.onRoomClosed(jobs::remove);
    }

    /** The request that created a running job, or null. */
    public JSONObject job(String roomName, String id) {
        synchronized (server) {
            Job job = jobs.getOrDefault(server.room(roomName), new HashMap<>()).get(id);
            return job == null ? null : job.request;
        }
    }

    /** The track ids a running job holds now. */
    public List<String> jobTracks(String roomName, String id) {
        synchronized (server) {
            return new ArrayList<>(jobs.get(server.room(roomName)).get(id).tracks);
        }
    }

    /** A forward job names the tracks it pushes; a merge job starts empty and gets tracks later. */
    private void create(StandInRoomServer.Peer peer, JSONObject msg, String kind, String label, String notify) throws JSONException {
        String id = msg.optString("id");
        List<String> tracks = trackIds(msg.optJSONArray("tracks"));
        String missing = firstMissing(tracks, peer.room.tracks.keySet());
        if (missing != null) {
            refuse(peer, label, msg, "no track " + missing);
            return;
        }
        Job job = new Job(peer.userId, kind, msg);
        job.tracks.addAll(tracks);
        jobs.computeIfAbsent(peer.room, room -> new HashMap<>()).put(id, job);
        peer.reply(label, msg, new JSONObject().put("id", id));
        peer.send(notify, new JSONObject().put("id", id));
    }

    private void stop(StandInRoomServer.Peer peer, JSONObject msg, String kind, String notify) throws JSONException {
        String id = msg.optString("id");
        Job job = job(peer, id, kind);
        if (job != null) {
            jobs.get(peer.room).remove(id);
            StandInRoomServer.Peer owner = peer.room.peers.get(job.owner);
            if (owner != null) {
                owner.send(notify, new JSONObject().put("id", id));
            }
        }
    }

    /** Adds tracks of the room to a merge job or removes tracks of the job; one unknown id refuses all. */
    private void updateTracks(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        String id = msg.optString("id");
        Job job = job(peer, id, "merge");
        if (job == null) {
            refuse(peer, "update-merge-tracks-res", msg, "no merge job " + id);
            return;
        }
        List<String> add = trackIds(msg.optJSONArray("add"));
        List<String> remove = trackIds(msg.optJSONArray("remove"));
        String missing = firstMissing(add, peer.room.tracks.keySet());
        if (missing == null) {
            missing = firstMissing(remove, job.tracks);
        }
        if (missing != null) {
            refuse(peer, "update-merge-tracks-res", msg, "no track " + missing + " for job " + id);
            return;
        }
        job.tracks.addAll(add);
        job.tracks.removeAll(remove);
        peer.reply("update-merge-tracks-res", msg, new JSONObject().put("id", id));
    }

    /** The client sends the whole set it asks for (action SET); the reply holds the set granted. */
    private static void setPrivileges(StandInRoomServer.Peer peer, JSONObject msg) throws JSONException {
        List<String> asked = new ArrayList<>();
        JSONArray privileges = msg.optJSONArray("privileges");
        for (int i = 0; privileges != null && i < privileges.length(); i++) {
            asked.add(privileges.optString(i));
        }
        asked.retainAll(Arrays.asList("publish", "subscribe"));
        peer.privileges = new JSONArray(asked);
        peer.reply("set-privileges-res", msg, new JSONObject().put("privileges", peer.privileges));
        if (asked.contains("publish")) {
            return;
        }
        JSONArray removed = new JSONArray();
        for (JSONObject track : new ArrayList<>(peer.room.tracks.values())) {
            if (peer.userId.equals(track.optString("playerid"))) {
                peer.room.tracks.remove(track.getString("trackid"));
                removed.put(new JSONObject().put("trackid", track.getString("trackid"))
                        .put("playerid", peer.userId).put("kind", track.optString("kind")));
            }
        }
        if (removed.length() > 0) {
            peer.room.broadcast("on-remove-tracks", new JSONObject().put("tracks", removed), peer);
        }
    }

    private Job job(StandInRoomServer.Peer peer, String id, String kind) {
        Job job = jobs.getOrDefault(peer.room, new HashMap<>()).get(id);
        return job != null && job.kind.equals(kind) ? job : null;
    }

    private static List<String> trackIds(JSONArray items) throws JSONException {
        List<String> ids = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            ids.add(items.getJSONObject(i).optString("trackid"));
        }
        return ids;
    }

    private static String firstMissing(List<String> ids, Set<String> known) {
        for (String id : ids) {
            if (!known.contains(id)) {
                return id;
            }
        }
        return null;
    }

    private static void refuse(StandInRoomServer.Peer peer, String label, JSONObject msg, String error) throws JSONException {
        peer.reply(label, msg, new JSONObject().put("id", msg.optString("id")).put("code", CODE_NOT_FOUND).put("error", error));
    }
}
