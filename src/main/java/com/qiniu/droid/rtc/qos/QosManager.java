/*
 * Reporters enqueue JSON items from any thread, while a single daemon scheduler thread named after
 * the manager does all uploading, both on its timer and when enqueue hands it work. The queue, the
 * retry count, and the device, session and room fields stamped into each request body are all
 * guarded by the object lock. That lock is released while HTTP requests are out. Before init there
 * is no executor, so reported items only accumulate until the first upload after init.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.http.HttpConnection;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues QoS items and uploads them in batches of at most batchSize, gzip-compressed, to
 * host + path (backupHost + path when that fails): when batchSize items are waiting, at once for
 * the event of a failed operation, and every intervalSeconds. A batch that cannot be uploaded
 * stays queued and is dropped after maxRetries failed attempts.
 */
public class QosManager {
    private static final String TAG = "QosManager";

    private final String name;
    private final String[] urls;
    private final int batchSize;
    private final int intervalSeconds;
    private final int maxRetries;
    private final List<JSONObject> queue = new ArrayList<>();
    private ScheduledExecutorService executor;
    private int failedUploads;
    private String packageName = "";
    private String deviceId = "";
    private String sessionId = "";
    private String userId = "";
    private String roomName = "";
    private String appId = "";

    public QosManager(String name, String host, String path, String backupHost, int batchSize,
                      int intervalSeconds, int maxRetries) {
        this.name = name;
        // Upload stops at the first URL that succeeds, so the backup is tried only after the
        // primary fails.
        this.urls = TextUtils.isEmpty(backupHost)
                ? new String[]{host + path} : new String[]{host + path, backupHost + path};
        this.batchSize = batchSize;
        this.intervalSeconds = intervalSeconds;
        this.maxRetries = maxRetries;
    }

    public synchronized void init(Context context, String deviceId) {
        this.packageName = context.getPackageName();
        this.deviceId = deviceId;
        // A repeated init only updates the package name and device id; it does not start a second
        // executor.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            });
            // The timer passes false, so it flushes whatever is queued, even a single item. The
            // first run comes one interval after init, and each delay counts from the end of the
            // previous run.
            executor.scheduleWithFixedDelay(() -> upload(false), intervalSeconds, intervalSeconds, TimeUnit.SECONDS);
        }
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized void setRoomInfo(String userId, String roomName, String appId) {
        this.userId = userId;
        this.roomName = roomName;
        this.appId = appId;
    }

    public void reportRaw(String item, String level, String kvs) {
        JSONObject raw = new JSONObject();
        JsonUtil.put(raw, "item", item);
        JsonUtil.put(raw, "level", level);
        JsonUtil.put(raw, "kvs", kvs);
        enqueue(raw, true);
    }

    public void report(RtcEvent event) {
        report(event, true);
    }

    public void report(RtcEvent event, boolean success) {
        enqueue(event.toJson(), success);
    }

    private synchronized void enqueue(JSONObject item, boolean success) {
        queue.add(item);
        // A success item triggers upload(true) only at batchSize, and that call sends only a full
        // batch. A failure triggers upload(false) at once, which also sends a partial batch: with
        // batchSize 20 and 5 items queued, a failure event sends all 6 together.
        if (executor != null && (!success || queue.size() >= batchSize)) {
            executor.execute(() -> upload(success));
        }
    }

    /**
     * Runs on the executor's one thread only, so the items it sends stay at the head of the queue
     * while the request is out. Goes on batch after batch while uploads succeed.
     */
    private void upload(boolean fullBatchesOnly) {
        JSONObject body = new JSONObject();
        JSONArray items = new JSONArray();
        int count;
        synchronized (this) {
            count = Math.min(batchSize, queue.size());
            // In full-batch mode fewer waiting items than batchSize send nothing, for example 19
            // items when batchSize is 20.
            if (count == 0 || (fullBatchesOnly && count < batchSize)) {
                return;
            }
            // Items stay in the queue and only their count is kept. This works because only this
            // thread removes items from the head while enqueue only appends.
            for (int i = 0; i < count; i++) {
                items.put(queue.get(i));
            }
            // The identity fields are copied under the lock, so a concurrent setRoomInfo cannot
            // mix old and new values into one body.
            JsonUtil.put(body, "package", packageName);
            JsonUtil.put(body, "device_id", deviceId);
            JsonUtil.put(body, "session_id", sessionId);
            JsonUtil.put(body, "user_id", userId);
            JsonUtil.put(body, "room_name", roomName);
            JsonUtil.put(body, "app_id", appId);
        }
        JsonUtil.put(body, "items", items);
        boolean sent = false;
        // URLs are tried in order until one send returns non-null; a null result counts as a
        // failed attempt.
        for (int i = 0; i < urls.length && !sent; i++) {
            HttpConnection connection = new HttpConnection("POST", urls[i], body.toString());
            connection.setContentType("application/json; charset=utf-8");
            connection.setContentEncoding("gzip");
            sent = connection.send(true) != null;
        }
        synchronized (this) {
            // The increment runs only on failure. With maxRetries 3, the third consecutive failure
            // drops the head batch and resets the count, so the next batch starts fresh. Below the
            // limit the batch stays queued for the next timer run or trigger.
            if (sent || ++failedUploads >= maxRetries) {
                if (!sent) {
                    Logger.warn(TAG, "dropped " + count + " items after " + failedUploads + " failed uploads");
                }
                // Removes exactly the items that were sent; items enqueued during the request sit
                // behind them and stay.
                queue.subList(0, count).clear();
                failedUploads = 0;
            }
            if (sent && !queue.isEmpty()) {
                // Reuses the same mode, so a full-batch drain stops at the first partial batch and
                // leaves it for the timer.
                executor.execute(() -> upload(fullBatchesOnly));
            }
        }
    }
}
