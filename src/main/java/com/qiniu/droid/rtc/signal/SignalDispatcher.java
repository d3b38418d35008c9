package com.qiniu.droid.rtc.signal;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.http.IdGenerator;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Matches server replies to outstanding requests by rpcid, times requests out on a dedicated
 * handler thread, and routes unmatched messages to type listeners.
 */
class SignalDispatcher {

    private Handler handler;
    /**
     * These maps are read and written both by the signal client's thread and by timeouts on the
     * handler thread, so they are only touched while holding this dispatcher's lock.
     */
    private Map<String, PendingRequest> pendingRequests = new HashMap<>();
    /**
     * Holds requests that have already timed out, so a late reply can still reach onFailure
     * once; each entry is removed when its reply arrives.
     */
    private Map<String, PendingRequest> timedOutRequests = new HashMap<>();
    private Map<SignalType, ListenerSet> listeners = new HashMap<>();
    private final SignalClient client;

    private static class ListenerSet extends HashSet<SignalListener> {
    }

    SignalDispatcher(SignalClient client) {
        HandlerThread thread = new HandlerThread("RTCSignalClient-MP");
        thread.start();
        handler = new Handler(thread.getLooper());
        this.client = client;
    }

    void sendRequest(SignalType type, JSONObject msg, SignalCallback callback, long timeout) {
        final PendingRequest request = new PendingRequest(type, msg, callback);
        // The request is registered before its timeout is scheduled, so even a zero timeout finds
        // it pending.
        synchronized (this) {
            pendingRequests.put(request.getRpcId(), request);
        }
        handler.postDelayed(request, timeout);
    }

    void dispatchMessage(SignalType type, JSONObject message) {
        String id = message.optString("rpcid");
        PendingRequest request;
        ListenerSet set;
        // Response matching takes precedence over listeners: a message that carries a known rpcid
        // is never delivered as a notify. A request is taken from its map in one step, so a reply
        // and its timeout can't both take it.
        if (!TextUtils.isEmpty(id) && (request = take(pendingRequests, id)) != null) {
            // 收到服务器返回的response
            handler.removeCallbacks(request);
            int status = message.optInt("code");
            String error = message.optString("error");
            RtcResult result = new RtcResult(status, error);
            // callback is used without a null check here, although run() allows it to be null.
            request.callback.onResponse(request.getSignalType(), result, message);
        } else if (!TextUtils.isEmpty(id) && (request = take(timedOutRequests, id)) != null) {
            // 收到服务器返回的已超时请求的response
            int status = message.optInt("code");
            String error = message.optString("error");
            RtcResult result = new RtcResult(status, error);
            request.callback.onFailure(request.getSignalType(), result, message);
        } else if ((set = listenersOf(type)) != null) {
            // 收到服务器主动推送的notify
            // Iterates a copy, so listeners may be added or removed meanwhile, also from onNotify.
            for (SignalListener listener : set) {
                listener.onNotify(type, message);
            }
        } else {
            Logger.warn("RTCSignalClient-MP", "no message handler.");
        }
    }

    private synchronized PendingRequest take(Map<String, PendingRequest> requests, String id) {
        return requests.remove(id);
    }

    private synchronized ListenerSet listenersOf(SignalType type) {
        ListenerSet set = listeners.get(type);
        return set == null ? null : (ListenerSet) set.clone();
    }

    synchronized void addListener(Set<SignalType> types, SignalListener listener) {
        for (SignalType type : types) {
            ListenerSet set = listeners.get(type);
            if (set == null) {
                set = new ListenerSet();
                listeners.put(type, set);
            }
            set.add(listener);
        }
    }

    synchronized void removeListener(SignalListener listener) {
        for (ListenerSet set : listeners.values()) {
            set.remove(listener);
        }
    }

    /**
     * Clears only pending requests; timedOutRequests keeps its entries.
     */
    synchronized void clearPendingRequests() {
        Logger.info("RTCSignalClient-MP", "clearTimeoutChecker()");
        for (PendingRequest request : pendingRequests.values()) {
            handler.removeCallbacks(request);
        }
        pendingRequests.clear();
    }

    void quit() {
        handler.getLooper().quit();
    }

    private class PendingRequest implements Runnable {
        private String rpcId;
        private SignalType signalType;
        private JSONObject payload;
        private SignalCallback callback;

        PendingRequest(SignalType type, JSONObject payload, SignalCallback callback) {
            rpcId = payload.optString("rpcid");
            this.signalType = type;
            this.payload = payload;
            this.callback = callback;

            if (TextUtils.isEmpty(rpcId)) {
                // 如果客户端没为request设置rpcid，SDK会自动添加
                rpcId = "android-" + IdGenerator.generateId();
                JsonUtil.put(this.payload, "rpcid", rpcId);
            }
        }

        @Override
        public void run() {
            // 请求超时，移入已超时请求表以处理迟到的response
            // The request is moved to timedOutRequests before the callback runs, so a reply that
            // arrives meanwhile or later is routed to onFailure. One that a reply or a close has
            // already taken is not timed out.
            synchronized (SignalDispatcher.this) {
                if (pendingRequests.remove(rpcId) == null) {
                    Logger.warn("RTCSignalClient-MP", "Response map does not contain " + rpcId);
                    return;
                }
                timedOutRequests.put(rpcId, this);
            }
            String error = "signal " + signalType.getValue() + " timeout";
            Logger.info("RTCSignalClient-MP", error);
            RtcResult result = new RtcResult(21004, error);
            if (callback != null) {
                JSONObject ext = new JSONObject();
                // For job creation, the timeout result carries the job "id" from the request, so
                // the caller can tell which job timed out.
                if (signalType == SignalType.CREATE_FORWARD_JOB ||
                        signalType == SignalType.CREATE_MERGE_JOB) {
                    String jobId = payload.optString("id");
                    JsonUtil.put(ext, "id", jobId);
                }
                callback.onResponse(signalType, result, ext);
            }
        }

        SignalType getSignalType() {
            return signalType;
        }

        String getRpcId() {
            return rpcId;
        }
    }
}
