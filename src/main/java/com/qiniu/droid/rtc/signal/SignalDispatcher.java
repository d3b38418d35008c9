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
     * These maps are read and written both by callers and by timeouts on the handler thread, with
     * no synchronization.
     */
    private Map<String, PendingRequest> pendingRequests = new HashMap<>();
    /**
     * Holds requests that have already timed out, so a late reply can still reach onFailure
     * once; each entry is removed when its reply arrives.
     */
    private Map<String, PendingRequest> completedRequests = new HashMap<>();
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
        // The timeout is scheduled before the request is registered in the pending map, so a zero
        // timeout can fire before put; run then logs a warning and never moves the request to
        // completedRequests.
        handler.postDelayed(request, timeout);
        pendingRequests.put(request.getRpcId(), request);
    }

    void dispatchMessage(SignalType type, JSONObject message) {
        String id = message.optString("rpcid");
        // Response matching takes precedence over listeners: a message that carries a known rpcid
        // is never delivered as a notify.
        if (!TextUtils.isEmpty(id) && pendingRequests.containsKey(id)) {
            // 收到服务器返回的response
            PendingRequest request = pendingRequests.get(id);
            handler.removeCallbacks(request);
            pendingRequests.remove(id);
            int status = message.optInt("code");
            String error = message.optString("error");
            RtcResult result = new RtcResult(status, error);
            // callback is used without a null check here, although run() allows it to be null.
            request.callback.onResponse(request.getSignalType(), result, message);
        } else if (!TextUtils.isEmpty(id) && completedRequests.containsKey(id)) {
            // 收到服务器返回的已超时请求的response
            PendingRequest request = completedRequests.get(id);
            completedRequests.remove(id);
            int status = message.optInt("code");
            String error = message.optString("error");
            RtcResult result = new RtcResult(status, error);
            request.callback.onFailure(request.getSignalType(), result, message);
        } else if (listeners.containsKey(type)) {
            // 收到服务器主动推送的notify
            ListenerSet set = listeners.get(type);
            // Iterates the live set, so a listener that adds or removes listeners during onNotify
            // can throw ConcurrentModificationException.
            for (SignalListener listener : set) {
                listener.onNotify(type, message);
            }
        } else {
            Logger.warn("RTCSignalClient-MP", "no message handler.");
        }
    }

    void addListener(Set<SignalType> types, SignalListener listener) {
        for (SignalType type : types) {
            ListenerSet set = listeners.get(type);
            if (set == null) {
                set = new ListenerSet();
                listeners.put(type, set);
            }
            set.add(listener);
        }
    }

    void removeListener(SignalListener listener) {
        for (ListenerSet set : listeners.values()) {
            set.remove(listener);
        }
    }

    /**
     * Clears only pending requests; completedRequests keeps its entries.
     */
    void clearPendingRequests() {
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

            // The request is moved to completedRequests only after the callback runs, so a reply
            // that arrives after this point is routed to onFailure.
            PendingRequest requestCompleted = pendingRequests.remove(rpcId);
            if (requestCompleted != null) {
                completedRequests.put(rpcId, requestCompleted);
            } else {
                Logger.warn("RTCSignalClient-MP", "Response map does not contain " + rpcId);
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
