// Stand-in for the room server the SDK talks to (HTTP room access and WebSocket signalling), written
// from this project's callers (gaps/signal-qos-relay.md §4). It runs in-process on 127.0.0.1 with
// ephemeral ports; every reply is computed from what the clients sent. Message handlers live in a
// label -> handler registry (on), HTTP routes in a path-pattern -> route registry (onHttp).
package standin.roomserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInRoomServer {
    public static final int CODE_TOKEN_ERROR = 10004;
    public static final int CODE_ROOM_CLOSED = 10005;
    public static final int CODE_KICKED = 10006;
    public static final int CODE_ROOM_FULL = 10011;
    private static final String ROOM_TOKEN_PREFIX = "standin:unsigned:";

    public interface Handler {
        void handle(Peer peer, JSONObject message) throws JSONException;
    }

    public interface HttpRoute {
        JSONObject handle(Matcher path, Map<String, String> query, byte[] body) throws Exception;
    }

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<Pattern, HttpRoute> routes = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private HttpServer http;
    private WebSocketServer ws;
    private ScheduledExecutorService timer;
    private int maxUsers = Integer.MAX_VALUE;
    private final long pingIntervalMs = 10000;
    private long reconnectTimeoutMs = 10000;
    private int lastReconnectToken;
    private final List<Consumer<Room>> roomClosedListeners = new ArrayList<>();
    public final QosHandlers qos = new QosHandlers(this);
    public final LiveHandlers live = new LiveHandlers(this);

    public class Room {
        public final String appId;
        public final String name;
        public final Map<String, Peer> peers = new LinkedHashMap<>();
        public final Map<String, JSONObject> tracks = new LinkedHashMap<>();
        private long msgSn;

        Room(String appId, String name) {
            this.appId = appId;
            this.name = name;
        }

        public void broadcast(String label, JSONObject message, Peer except) {
            for (Peer p : peers.values()) {
                if (p != except) {
                    p.send(label, message);
                }
            }
        }
    }

    public class Peer {
        public final WebSocket conn;
        public Room room;
        public String userId;
        public String userData;
        public JSONArray privileges;
        int reconnectToken;
        boolean awaitingPong;

        Peer(WebSocket conn) {
            this.conn = conn;
        }

        public boolean joined() {
            return room != null && room.peers.get(userId) == this && rooms.get(room.name) == room;
        }

        public void send(String label, JSONObject message) {
            if (conn.isOpen()) {
                conn.send(label + "=" + message);
            }
        }

        /** Sends label with the request's rpcid; code 0 unless the reply sets one. */
        public void reply(String label, JSONObject request, JSONObject reply) throws JSONException {
            reply.put("rpcid", request.opt("rpcid"));
            if (!reply.has("code")) {
                reply.put("code", 0).put("error", "");
            }
            send(label, reply);
        }
    }

    public StandInRoomServer() {
        on("auth", this::auth);
        on("disconnect", (peer, msg) -> {
            leave(peer);
            peer.conn.close();
        });
        on("pong", (peer, msg) -> peer.awaitingPong = false);
        on("send-message", this::sendMessage);
        on("control", (peer, msg) -> {
            if ("kickplayer".equals(msg.optString("command"))) {
                kick(peer.room.name, msg.optString("playerid"), peer.userId);
            }
            peer.reply("control-res", msg, new JSONObject());
        });
        onHttp("/v3/apps/([^/]+)/rooms/([^/]+)/auth", this::roomAccess);
        TrackHandlers.register(this);
        new RelayHandlers(this);
    }

    public synchronized void on(String label, Handler handler) {
        handlers.put(label, handler);
    }

    public synchronized void onHttp(String pathPattern, HttpRoute route) {
        routes.put(Pattern.compile(pathPattern), route);
    }

    public synchronized void onRoomClosed(Consumer<Room> listener) {
        roomClosedListeners.add(listener);
    }

    public synchronized void setMaxUsers(int maxUsers) {
        this.maxUsers = maxUsers;
    }

    public synchronized Room room(String name) {
        return rooms.get(name);
    }

    public void start() throws IOException, InterruptedException {
        CountDownLatch started = new CountDownLatch(1);
        ws = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                conn.setAttachment(new Peer(conn));
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                timer.execute(() -> dropped(conn.getAttachment()));
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                dispatch(conn.getAttachment(), message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                started.countDown();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        ws.setReuseAddr(true);
        ws.start();
        started.await(5, TimeUnit.SECONDS);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serveHttp);
        http.start();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-roomserver");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(this::keepAlive, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS);
        // Java-WebSocket's selector can set a connection back to read-only just after a worker queued
        // a frame on it, leaving the frame unsent until the next send; ask for a write again.
        timer.scheduleAtFixedRate(() -> ws.getConnections().stream().filter(WebSocket::hasBufferedData)
                .forEach(ws::onWriteDemand), 20, 20, TimeUnit.MILLISECONDS);
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        ws.stop(1000);
        timer.shutdownNow();
    }

    /** Base URL for ApiHostResolver.setApiHost. */
    public String getApiHost() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getSignalingUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    /** A room token in the form BaseRoom.parseToken reads: "<a>:<b>:<base64url(JSON)>"; room access refuses others. */
    public static String makeRoomToken(String appId, String roomName, String userId) {
        return ROOM_TOKEN_PREFIX + encode(ids(appId, roomName, userId));
    }

    public synchronized void kick(String roomName, String userId, String kickedBy) throws JSONException {
        Room room = rooms.get(roomName);
        Peer peer = room == null ? null : room.peers.get(userId);
        if (peer != null) {
            peer.send("disconnect", new JSONObject().put("code", CODE_KICKED).put("error", "kicked out").put("kickedid", kickedBy));
            leave(peer);
            closeLater(peer);
        }
    }

    public synchronized void closeRoom(String roomName) throws JSONException {
        Room room = rooms.get(roomName);
        if (room != null) {
            room.broadcast("disconnect", new JSONObject().put("code", CODE_ROOM_CLOSED).put("error", "room closed"), null);
            rooms.remove(roomName);
            roomClosedListeners.forEach(listener -> listener.accept(room));
            room.peers.values().forEach(this::closeLater);
        }
    }

    /** Closes a user's socket without a disconnect frame, as a network drop would. */
    public synchronized void dropConnection(String roomName, String userId) {
        Room room = rooms.get(roomName);
        if (room != null && room.peers.containsKey(userId)) {
            room.peers.get(userId).conn.close();
        }
    }

    private synchronized void dispatch(Peer peer, String frame) {
        int index = frame.indexOf('=');
        Handler handler = index > 0 ? handlers.get(frame.substring(0, index)) : null;
        if (handler == null || (!peer.joined() && !frame.startsWith("auth="))) {
            return;
        }
        try {
            handler.handle(peer, new JSONObject(frame.substring(index + 1)));
        } catch (JSONException ignored) {
        }
    }

    private void auth(Peer peer, JSONObject msg) throws JSONException {
        JSONObject token = decodePayload(msg.optString("token"), "\\.", 1);
        if (token == null) {
            peer.reply("auth-res", msg, new JSONObject().put("code", CODE_TOKEN_ERROR).put("error", "invalid token"));
            return;
        }
        Room room = rooms.get(token.getString("roomName"));
        Peer old = room == null ? null : room.peers.get(token.getString("userId"));
        if (old == null && room != null && room.peers.size() >= maxUsers) {
            peer.reply("auth-res", msg, new JSONObject().put("code", CODE_ROOM_FULL).put("error", "room is full"));
            return;
        }
        if (room == null) {
            room = new Room(token.getString("appId"), token.getString("roomName"));
            rooms.put(room.name, room);
        }
        peer.room = room;
        peer.userId = token.getString("userId");
        peer.userData = msg.optString("playerdata");
        peer.privileges = msg.optJSONArray("privileges");
        peer.reconnectToken = old != null ? old.reconnectToken : ++lastReconnectToken;
        room.peers.put(peer.userId, peer);
        JSONArray players = new JSONArray();
        for (Peer p : room.peers.values()) {
            if (p != peer) {
                players.put(new JSONObject().put("playerid", p.userId).put("playerdata", p.userData));
            }
        }
        peer.reply("auth-res", msg, new JSONObject()
                .put("reconntoken", peer.reconnectToken)
                .put("rtpcaps", msg.optString("capsdp"))
                .put("players", players)
                .put("tracks", new JSONArray(room.tracks.values())));
        if (old == null) {
            room.broadcast("on-player-in", new JSONObject().put("playerid", peer.userId).put("playerdata", peer.userData), peer);
            return;
        }
        if (old.conn.isOpen()) {
            old.send("disconnect", new JSONObject().put("code", CODE_KICKED).put("error", "logged in elsewhere").put("kickedid", peer.userId));
            closeLater(old);
        }
        room.broadcast("on-player-reconnect-in", new JSONObject().put("playerid", peer.userId), peer);
    }

    private void sendMessage(Peer from, JSONObject msg) throws JSONException {
        JSONArray target = msg.optJSONArray("target");
        List<Object> targets = new ArrayList<>();
        for (int i = 0; target != null && i < target.length(); i++) {
            targets.add(target.get(i));
        }
        JSONObject message = new JSONObject()
                .put("msgid", msg.optString("msgid", UUID.randomUUID().toString()))
                .put("playerid", from.userId)
                .put("text", msg.optString("text"))
                .put("msgts", System.currentTimeMillis())
                .put("msgsn", ++from.room.msgSn);
        JSONObject notify = new JSONObject().put("messages", new JSONArray().put(message));
        for (Peer p : from.room.peers.values()) {
            if (p != from && (target == null || targets.contains(p.userId))) {
                p.send("on-messages", notify);
            }
        }
    }

    private synchronized void leave(Peer peer) {
        Room room = peer.room;
        if (!peer.joined()) {
            return;
        }
        room.peers.remove(peer.userId);
        room.tracks.values().removeIf(track -> peer.userId.equals(track.optString("playerid")));
        try {
            room.broadcast("on-player-out", new JSONObject().put("playerid", peer.userId), null);
        } catch (JSONException ignored) {
        }
        if (room.peers.isEmpty()) {
            rooms.remove(room.name);
            roomClosedListeners.forEach(listener -> listener.accept(room));
        }
    }

    private synchronized void dropped(Peer peer) {
        if (peer == null || !peer.joined()) {
            return;
        }
        try {
            peer.room.broadcast("on-player-reconnect", new JSONObject().put("playerid", peer.userId), peer);
        } catch (JSONException ignored) {
        }
        timer.schedule(() -> leave(peer), reconnectTimeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The client handles a disconnect frame before its socket goes, so the close comes a second later. */
    private void closeLater(Peer peer) {
        timer.schedule(() -> peer.conn.close(), 1000, TimeUnit.MILLISECONDS);
    }

    private synchronized void keepAlive() {
        for (Room room : new ArrayList<>(rooms.values())) {
            for (Peer peer : room.peers.values()) {
                if (peer.awaitingPong) {
                    peer.conn.close();
                } else {
                    peer.awaitingPong = true;
                    peer.send("ping", new JSONObject());
                }
            }
        }
    }

    private JSONObject roomAccess(Matcher path, Map<String, String> query, byte[] body) throws JSONException {
        String roomToken = query.getOrDefault("token", "");
        JSONObject token = roomToken.startsWith(ROOM_TOKEN_PREFIX) ? decodePayload(roomToken, ":", 2) : null;
        if (token == null) {
            throw new IllegalArgumentException("invalid room token");
        }
        JSONObject access = ids(token.getString("appId"), token.getString("roomName"), token.getString("userId"));
        String accessToken = "standin." + encode(new JSONObject(access.toString()).put("signalingurl2", getSignalingUrl())) + ".unsigned";
        return access.put("accessToken", accessToken);
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        int status = 404;
        JSONObject response = new JSONObject(Collections.singletonMap("error", "not found"));
        String path = exchange.getRequestURI().getPath();
        try {
            for (Map.Entry<Pattern, HttpRoute> route : routes.entrySet()) {
                Matcher matcher = route.getKey().matcher(path);
                if (matcher.matches()) {
                    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    synchronized (this) {
                        response = route.getValue().handle(matcher, query, body);
                    }
                    status = 200;
                    break;
                }
            }
        } catch (Exception e) {
            status = 400;
            response = new JSONObject(Collections.singletonMap("error", String.valueOf(e.getMessage())));
        }
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                query.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JSONObject ids(String appId, String roomName, String userId) {
        Map<String, String> ids = new LinkedHashMap<>();
        ids.put("appId", appId);
        ids.put("roomName", roomName);
        ids.put("userId", userId);
        return new JSONObject(ids);
    }

    static String encode(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The JSON in part index of a three-part token; null unless it names appId, roomName and userId. */
    static JSONObject decodePayload(String token, String separator, int index) {
        String[] parts = token == null ? new String[0] : token.split(separator);
        if (parts.length != 3) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[index]), StandardCharsets.UTF_8));
            for (String key : new String[]{"appId", "roomName", "userId"}) {
                if (json.optString(key).isEmpty()) {
                    return null;
                }
            }
            return json;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }
}
