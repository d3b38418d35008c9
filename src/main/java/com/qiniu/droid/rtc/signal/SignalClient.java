/*
 * Signaling client that turns an access token into a score-ordered list of room servers, opens a
 * WebSocket channel to them and exchanges text frames of the form type=json. Outgoing requests are
 * registered with the dispatcher and then written to the channel; incoming frames are parsed,
 * answered directly for PING, and otherwise routed through the dispatcher to listeners. The shared
 * closed and autoReconnect flags decide what a channel close leads to: a delayed reconnect, an
 * onSignalDisconnected callback, or nothing. connect must run before sending, and once disconnect
 * has set closed, every send is dropped until connect is called again.
 */
package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.http.IdGenerator;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.qos.EventReporter;
import com.qiniu.droid.rtc.track2.WebSocketChannel;
import com.qiniu.droid.rtc.track2.WebSocketChannelListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public entry point posts its work to one HandlerThread, so the channel and the server list
 * are only touched from that thread. Listener changes go straight to the dispatcher, which locks.
 */
public class SignalClient implements WebSocketChannelListener, SignalService {
    /**
     * Also used as the name of the handler thread, so log lines and the thread share one label.
     */
    private static final String TAG = "RTCSignalClient";
    private static final Boolean logSentPayload = true;
    /**
     * Received payloads are logged exactly when sent payloads are.
     */
    private static final Boolean logReceivedPayload = logSentPayload;
    /**
     * While false, PING and PONG frames are left out of the log so keep-alives don't flood it.
     */
    private static final Boolean logAllTypes = false;

    private final Handler handler;
    private final SignalEventHandler callback;
    private final SignalDispatcher eventDispatcher;
    private WebSocketChannel webSocketChannel;
    private List<RoomServer> serverList;
    private String accessToken;
    /**
     * Volatile because it is written on the handler thread by close paths and on caller threads by
     * connect, and read on both.
     */
    private volatile boolean closed;
    /**
     * Only matters after closed is set: it decides whether the next channel close reports
     * onSignalDisconnected.
     */
    private volatile boolean autoReconnect;
    /**
     * In mock mode no channel is opened, and sends pass the null-channel check so frames reach
     * transmit, which then drops them.
     */
    private boolean mockMode = false;
    // only used in unit test!
    private Set<SignalType> skipMessageTypes = new HashSet<>();
    /**
     * Holds the raw frame of each incoming skipped type, keyed by type; a later frame of the same
     * type replaces the earlier one.
     */
    private Map<SignalType, String> cachedMessages = new HashMap<>();
    // Sorts room servers by descending score.
    final Comparator<RoomServer> serverComparator = (RoomServer lhs, RoomServer rhs) -> rhs.getScore().compareTo(lhs.getScore());

    /**
     * Each instance starts its own looper thread, which runs until destroy quits it.
     */
    SignalClient(boolean isMockMode, SignalEventHandler signalCallback) {
        mockMode = isMockMode;
        callback = signalCallback;
        serverList = new ArrayList<>();
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        eventDispatcher = new SignalDispatcher(this);
        closed = false;
        autoReconnect = true;
    }

    public SignalClient(SignalEventHandler signalCallback) {
        this(false, signalCallback);
    }

    @Override
    public void connect(String accessToken) {
        Logger.info(TAG, "connect()");
        // The token and both flags are set on the caller thread before posting, so a client closed
        // by disconnect can be reused and the handler thread reads the new token.
        this.accessToken = accessToken;
        closed = false;
        autoReconnect = true;
        handler.post(this::connectWithToken);
    }

    private void connectWithToken() {
        // Cleared so servers from an earlier token don't remain when connect is called again.
        serverList.clear();
        RtcResult result = parseAccessToken();
        // A bad token is reported through onSignalFailed and no channel is created or touched.
        if (result.getCode() != 0) {
            notifyError(result);
            return;
        }
        if (!mockMode) {
            establishConnection();
        } else {
            Logger.info(TAG, "skip connection for mock test!");
        }
    }

    @Override
    public boolean isConnected() {
        // AUTHORIZED is reached only after an AUTH_RES with code 0, so this is stricter than
        // isChannelConnected, which accepts a merely CONNECTED socket.
        return !closed
                && webSocketChannel != null
                && webSocketChannel.getState() == WebSocketChannel.ChannelState.AUTHORIZED;
    }

    private boolean isChannelConnected() {
        return !closed
                && webSocketChannel != null
                && webSocketChannel.getState() == WebSocketChannel.ChannelState.CONNECTED;
    }

    @Override
    public void disconnect() {
        // Keeps autoReconnect true, so the channel close that follows is reported as
        // onSignalDisconnected; setReconnect(false) closes without that callback.
        setReconnect(true);
    }

    @Override
    public void setReconnect(boolean isReConnect) {
        // A second call on a closed client returns at once, without waiting.
        if (closed) {
            return;
        }
        autoReconnect = isReConnect;
        Logger.info(TAG, "disconnect()");
        CountDownLatch latch = new CountDownLatch(1);
        // Dropping queued sends, incoming frames and pending reconnect tasks first makes the close
        // the next thing the handler thread runs.
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> closeOnHandler(latch));
        // An interrupt doesn't end the wait, since destroy quits the looper right after; it is
        // kept for the caller.
        boolean interrupted = false;
        // Blocks the caller until the handler thread has run the close, so this must not be called
        // from that thread, where the posted close could never run.
        while (latch.getCount() > 0) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void closeOnHandler(CountDownLatch latch) {
        closeConnectionInternal();
        latch.countDown();
    }

    public void destroy() {
        Logger.info(TAG, "destroy()");
        // Runs the close while the looper is alive; quitting the looper first would leave the
        // posted close unrun and the wait unending.
        disconnect();
        handler.getLooper().quit();
        eventDispatcher.quit();
    }

    @Override
    public void sendRequest(SignalType type, JSONObject payload, SignalCallback responseCallback) {
        // Requests sent this way use a fixed 5000 ms timeout.
        this.sendMessageWithTimeout(type, payload, responseCallback, 5000L);
    }

    public void sendMessageWithTimeout(SignalType type, JSONObject payload, SignalCallback timeoutCallback, long timeoutThreshold) {
        // A fast check on the caller thread; the handler-side send checks closed again, because a
        // close can run between posting and running.
        if (closed) {
            Logger.info(TAG, "websocket closed, skip send message " + type.getValue());
            return;
        }
        handler.post(() -> sendMessageOnHandler(type, payload, timeoutCallback, timeoutThreshold));
    }

    private void sendMessageOnHandler(SignalType type, JSONObject payload, SignalCallback timeoutCallback, long timeoutThreshold) {
        sendMessageInternal(type, payload, timeoutCallback, timeoutThreshold);
    }

    @Override
    public void send(SignalType type, JSONObject payload) {
        if (closed) {
            Logger.info(TAG, "websocket closed, skip send message " + type.getValue());
            return;
        }
        handler.post(() -> sendNotifyOnHandler(type, payload));
    }

    private void sendNotifyOnHandler(SignalType type, JSONObject payload) {
        sendNotifyInternal(type, payload);
    }

    private void addDispatcherListener(Set<SignalType> signalTypes, SignalListener listener) {
        eventDispatcher.addListener(signalTypes, listener);
    }

    @Override
    public void addListener(Set<SignalType> types, SignalListener listener) {
        // Applied at once, not posted, so a close that drops the queued work can't drop a listener
        // change; the dispatcher delivers each message to a copy of its listeners.
        addDispatcherListener(types, listener);
    }

    private void removeDispatcherListener(SignalListener listener) {
        eventDispatcher.removeListener(listener);
    }

    @Override
    public void removeListener(SignalListener listener) {
        removeDispatcherListener(listener);
    }

    private void notifyError(RtcResult result) {
        // With no callback set, failures are only logged.
        if (callback != null) {
            callback.onSignalFailed(result);
        }
    }

    private void establishConnection() {
        Logger.info(TAG, "establishConnection()");
        // The channel is created once and reused by later connects, each of which hands it the
        // whole sorted server list.
        if (webSocketChannel == null) {
            webSocketChannel = new WebSocketChannel(handler, this);
        }
        webSocketChannel.connect(serverList);
    }

    private void scheduleReconnect(int code, String reason) {
        // A code of 8 is passed to reconnect as true and suppresses the onSignalReconnecting
        // callback.
        Logger.info(TAG, "scheduleAutoReConnecting(), skip verification " + (code == 8));
        // Reconnect starts after one second, and it is posted to the same thread, so it can be
        // dropped by removeCallbacksAndMessages in setReconnect.
        this.handler.postDelayed(() -> autoReconnect(code, reason), 1000);
    }

    private void autoReconnect(int code, String reason) {
        // Checked when the delayed task runs, since a disconnect or a reconnect by the channel may
        // have happened during the delay.
        if (closed) {
            return;
        }
        if (isChannelConnected()) {
            return;
        }
        if (webSocketChannel != null) {
            webSocketChannel.reconnect(code == 8);
        } else {
            Logger.warn(TAG, "auto reconnect error. expect happened in MockTest, if not, please check!!!");
        }
        if (callback != null && code != 8) {
            callback.onSignalReconnecting(code, reason);
        }
    }

    private void closeConnectionInternal() {
        Logger.info(TAG, "closeConnectionInternal closed " + closed + " channel " + webSocketChannel);
        // Closing happens at most once; closed is set even when no channel exists, so later sends
        // are dropped either way.
        if (closed) return;
        closed = true;
        if (webSocketChannel == null) return;
        // The server is told of the close with a DISCONNECT frame whose code is 0 and whose error
        // is "0".
        JSONObject value = new JSONObject();
        JsonUtil.put(value, "code", 0);
        JsonUtil.put(value, "error", "0");
        String message = buildFrame(SignalType.DISCONNECT.getValue(), value);
        webSocketChannel.disconnect(message, false);
    }

    /**
     * Runs when the server sends DISCONNECT with a nonzero code; the channel is dropped at once
     * and no DISCONNECT frame is sent back.
     */
    private void handleRemoteClose() {
        Logger.info(TAG, "onRemoveCloseInternal()");
        if (closed) return;
        closed = true;
        if (webSocketChannel == null) return;
        webSocketChannel.disconnectNow();
    }

    private void sendNotifyInternal(SignalType type, JSONObject value) {
        if (closed) {
            Logger.error(TAG, "sendNotify, Error: Closed!");
            return;
        }
        // Outside mock mode a missing channel means connect never got as far as
        // establishConnection, so the notify is dropped.
        if (!mockMode && webSocketChannel == null) {
            Logger.error(TAG, "sendNotify, Error: WebSocket is null!");
            return;
        }
        String jsonSend = buildFrame(type.getValue(), value);
        transmit(type, jsonSend);
    }

    private void sendMessageInternal(SignalType type, JSONObject payload, SignalCallback timeoutCallback, long timeoutThreshold) {
        if (this.closed) {
            Logger.error(TAG, "sendMessage, Error: Closed!");
            return;
        }
        if (!mockMode && webSocketChannel == null) {
            Logger.error(TAG, "sendMessage, Error: WebSocket is null!");
            return;
        }
        // The request is registered even when transmit later drops the frame for a skipped type,
        // so the dispatcher still holds it with its callback and timeout.
        eventDispatcher.sendRequest(type, payload, timeoutCallback, timeoutThreshold);
        String jsonSend = buildFrame(type.getValue(), payload);
        transmit(type, jsonSend);
    }

    private void transmit(SignalType type, String message) {
        // Only filled by tests; frames of these types are never written.
        if (skipMessageTypes.contains(type)) {
            Logger.warn(TAG, "skip for timeOutMock test. only happen in unit test. " + type.getValue());
            return;
        }
        String debugStr = "";
        if (logSentPayload) {
            debugStr += ", msg: " + message;
        }

        // QoS messages are never logged; PONG is logged only when logAllTypes is set.
        if (type != SignalType.SEND_QOS_MESSAGE && (logAllTypes || type != SignalType.PONG)) {
            Logger.info(TAG, "C->WSS: " + type.getValue() + debugStr);
        }

        if (webSocketChannel != null) {
            // AUTH goes through sendNow and every other type through send, leaving the delivery
            // rules to the channel.
            if (type == SignalType.AUTH) {
                webSocketChannel.sendNow(message);
            } else {
                webSocketChannel.send(message);
            }
        } else {
            Logger.error(TAG, "send msg without webSocketChannel ready. only happen in unit test.");
        }
    }

    private RtcResult parseAccessToken() {
        // Every token failure, including the JSON error below, yields code 20110.
        if (accessToken == null) {
            String message = "parseAccessToken error: accessToken is null!";
            Logger.error(TAG, message);
            return new RtcResult(20110, message);
        }
        // The token must have exactly three dot-separated parts; only the middle part is decoded,
        // into the JSON that lists the servers.
        String[] token = accessToken.split("\\.");
        if (token.length != 3) {
            String message = "parseAccessToken error: accessToken does not match the rules that have been agreed!";
            Logger.error(TAG, message);
            return new RtcResult(20110, message);
        }
        String decodeString = IdGenerator.decode(token[1]);
        if (decodeString == null) {
            String message = "parseAccessToken error: accessToken contain illegal characters!";
            Logger.error(TAG, message);
            return new RtcResult(20110, message);
        }
        try {
            JSONObject jsonObject = new JSONObject(decodeString);
            // signalingurl2 is used only when roomServers is absent or empty.
            String url = jsonObject.optString("signalingurl2");
            JSONArray roomServers = jsonObject.optJSONArray("roomServers");
            boolean hasRoomServers = roomServers != null && roomServers.length() > 0;
            Logger.debug(TAG, "Parse: " + url + "; " + (hasRoomServers ? roomServers.toString() : "null"));
            for (int i = 0; hasRoomServers && i < roomServers.length(); i++) {
                JSONObject eachServer = roomServers.optJSONObject(i);
                String serverUrl = eachServer.optString("url");
                JSONArray ips = eachServer.optJSONArray("ips");
                // Servers with no ips, or an empty ips array, get null rather than an empty array.
                String[] ipsArray = (ips != null && ips.length() > 0) ? new String[ips.length()] : null;
                for (int j = 0; ipsArray != null && j < ips.length(); j++) {
                    ipsArray[j] = ips.optString(j);
                }
                // A missing score comes back from optDouble as NaN.
                double score = eachServer.optDouble("score");
                serverList.add(new RoomServer(serverUrl, ipsArray, score));
                // Sorting after each add leaves the list in descending score order, e.g. scores 1,
                // 3, 2 end as 3, 2, 1.
                Collections.sort(serverList, serverComparator);
            }
            if (!hasRoomServers) {
                // The fallback is one server with no ips and score 0.
                serverList.add(new RoomServer(url, null, 0));
            }
            return new RtcResult(0, null);
        } catch (JSONException e) {
            String message = "parseAccessToken error: " + e.getMessage();
            Logger.error(TAG, message);
            return new RtcResult(20110, message);
        }
    }

    private String buildFrame(final String label, JSONObject value) {
        // For a label L and payload {"a":1} the frame is L={"a":1}.
        return label + '=' + value.toString();
    }

    private void sendPong() {
        // Goes through send, so the PONG is dropped once closed and is written after the current
        // frame has been handled.
        send(SignalType.PONG, new JSONObject());
    }

    private void processIncoming(String message) {
        String prefix = "=";
        int index = message.indexOf(prefix);
        // Splits at the first '=', so the payload may contain '='; index -1 (no '=') and 0 (empty
        // type) are both rejected, e.g. T={"code":0} gives type T and payload {"code":0}.
        if (index <= 0) {
            Logger.error(TAG, "vdn msg is error!");
            return;
        }
        String typeFlag = message.substring(0, index);
        String payload = message.substring(index + prefix.length());
        SignalType type = SignalType.fromValue(typeFlag);
        if (type == null) {
            Logger.debug(TAG, "unknown msg type: " + typeFlag);
            return;
        }
        String debugStr = "";
        if (logReceivedPayload) {
            debugStr += ", value = " + payload;
        }

        if (type != SignalType.SEND_QOS_MESSAGE_RES && type != SignalType.ON_QOS_MESSAGE && (logAllTypes || type != SignalType.PING)) {
            Logger.info(TAG, "WSS->C: msg type = " + typeFlag + debugStr);
        }

        // PING is answered before the skip check, so pings are never cached or dispatched.
        if (type == SignalType.PING) {
            sendPong();
            return;
        }

        if (skipMessageTypes.contains(type)) {
            Logger.warn(TAG, "skip for timeOutMock test. only happen in unit test. " + type.getValue());
            cachedMessages.put(type, message);
            return;
        }

        try {
            JSONObject value = new JSONObject(payload);
            // optInt gives 0 when code is missing, so such an AUTH_RES counts as success and such
            // a DISCONNECT does not close.
            int code = value.optInt("code");
            if (type == SignalType.AUTH_RES) {
                if (code == 0) {
                    if (webSocketChannel != null) {
                        // Marked authorized before dispatch, so listeners handling AUTH_RES
                        // already see isConnected as true.
                        webSocketChannel.onAuthorized();
                    }
                }
            } else if (type == SignalType.DISCONNECT && code != 0) {
                // closed is set before dispatch, so listeners of this DISCONNECT see the client
                // closed and their sends are dropped.
                handleRemoteClose();
            }
            eventDispatcher.dispatchMessage(type, value);
        } catch (JSONException e) {
            // A payload that isn't JSON is dropped and nothing is dispatched.
            Logger.error(TAG, "processMessage error: " + e.getMessage());
        }
    }

    private void handleMessage(String message) {
        processIncoming(message);
    }

    @Override
    public void onMessage(String message) {
        // Channel callbacks are posted so each incoming frame is handled on the handler thread, in
        // the order received.
        handler.post(() -> handleMessage(message));
    }

    @Override
    public void onOpen() {
        Logger.info(TAG, "WebSocket open");
        // Every open, the first included, is reported as onSignalReconnected.
        handler.post(this::notifyOpen);
    }

    private void notifyOpen() {
        if (callback != null) {
            callback.onSignalReconnected();
        }
    }

    @Override
    public void onClosed(int code, String reason) {
        Logger.warn(TAG, "WebSocket closed, code: " + code + " ,reason: " + reason);
        this.handler.post(() -> handleCloseOnHandler(code, reason));
    }

    private void handleCloseOnHandler(int code, String reason) {
        // Pending requests are cleared on every close; an unexpected close (closed still false)
        // schedules a reconnect, while a close after disconnect or a server DISCONNECT reports
        // onSignalDisconnected when autoReconnect is true.
        eventDispatcher.clearPendingRequests();
        if (!closed) {
            scheduleReconnect(code, reason);
        } else if (autoReconnect && callback != null) {
            callback.onSignalDisconnected(code, reason);
        }
    }

    @Override
    public void onError(String description) {
        Logger.error(TAG, "WebSocket error： " + description);
        handler.post(() -> handleError(description));
    }

    private void handleError(String description) {
        // Errors use code 20100 and are also sent to the event reporter; no reconnect starts here,
        // only from a later close.
        notifyError(new RtcResult(20100, "WebSocket error: " + description));
        EventReporter.getInstance().reportWebsocketError(description);
    }
}
