/*
 * Builds real-time-communication telemetry events and hands each one to a single shared
 * QosManager, which is created in the private constructor and prepared by init. Every public
 * report method follows the same pattern: create an RtcEvent of a fixed type (sometimes carrying
 * an RtcResult and a peer-connection session id), fill its params map from the arguments, then
 * call report on the manager. Success-aware methods pass a flag that is true when the result is
 * null or successful. The singleton holds the session id, which is made once in init and reused by
 * the init and uninit events. It also keeps the last reported room state so that repeated
 * room-state notifications are dropped.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.track2.relay.RelayDestination;
import com.qiniu.droid.rtc.http.CpuMonitor;
import com.qiniu.droid.rtc.http.IdGenerator;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleOptions;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayInfo;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.report.ReportItem;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.track2.ClientRoleState;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.NetworkMonitorAutoDetect;

import websocket.client.core.connection.stats.ConnectStats;

/**
 * One process-wide instance is reached through getInstance, so the session id and last room state
 * are shared by every caller. None of the report methods are synchronized. Only instance creation
 * is guarded.
 */
public class EventReporter {

    /**
     * Lazily created singleton. It is assigned only inside the synchronized getInstance, so
     * concurrent first calls cannot create two instances.
     */
    private static EventReporter instance;

    /**
     * Receives every event built here. Its configuration is fixed at construction, and its context
     * is supplied later by init.
     */
    private final QosManager reporter;
    /**
     * Generated once per init call. It stays null until init runs, so an uninit event sent before
     * init carries a null value.
     */
    private String sessionId;
    /**
     * Last room state passed to reportRoomStateChanged. It starts at -1, so the first real state
     * change is always reported unless that state is itself -1.
     */
    private int roomState;

    /**
     * Class-level synchronization makes the null check and the assignment atomic. After the first
     * call, the same object is returned every time.
     */
    public static synchronized EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    private EventReporter() {
        // The manager is built eagerly with fixed arguments, but it cannot report with a context
        // until init is called.
        reporter = new QosManager("QosManagerV2", "", "/v1/rtcevent", "", 10, 30, 5);
        // -1 marks "no state reported yet" for the duplicate check in reportRoomStateChanged.
        roomState = -1;
    }

    /**
     * Call order matters. The manager is initialized with the context first, then a fresh session
     * id is generated, then the init event is sent carrying that id. Calling init again replaces
     * the session id and sends another init event.
     */
    public void init(Context context) {
        reporter.init(context, "");
        sessionId = String.valueOf(IdGenerator.nextId());
        reportInit();
    }

    /**
     * Bypasses RtcEvent construction entirely and forwards the already-formatted item, level and
     * key-value string to the manager unchanged.
     */
    public void reportRaw(String item, String level, String kvs) {
        reporter.reportRaw(item, level, kvs);
    }

    public void reportSessionId(String id) {
        // A null or empty id is replaced with the current wall-clock time in milliseconds as a
        // decimal string, so the manager always receives a non-empty session id.
        reporter.setSessionId(TextUtils.isEmpty(id) ? Long.toString(System.currentTimeMillis()) : id);
    }

    /**
     * Forwards the room identity to the manager, which may attach it to events sent afterwards.
     */
    public void setRoomInfo(String userId, String roomName, String appId) {
        reporter.setRoomInfo(userId, roomName, appId);
    }

    public void reportAccessInfo(JSONObject accessInfo) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_ACCESS_INFO);
        event.params.put("access_info", accessInfo);
        reporter.report(event);
    }

    private String getSessionId() {
        return sessionId;
    }

    /**
     * Sent only from init, right after the session id is generated. getSessionId therefore returns
     * the new id here.
     */
    private void reportInit() {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_INIT);
        event.params.put("", getSessionId());
        reporter.report(event);
    }

    /**
     * roleState and its mode, role and options fields are dereferenced directly, so all must be
     * non-null. Each enum is reported as its numeric value rather than its name.
     */
    public void reportJoinRoom(String roomToken, String userData, ClientRoleState roleState) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_JOIN_ROOM);
        event.params.put("room_token", roomToken);
        event.params.put("user_data", userData);
        event.params.put("room_type", roleState.mode.getValue());
        event.params.put("user_role", roleState.role.getValue());
        event.params.put("audience_latency_level", roleState.options.getValue());
        reporter.report(event);
    }

    /**
     * Signaling time is the plain difference of the two timestamps. For example, a start of 1000
     * and a success of 1250 give 250. The upstream IP comes from the "iceCandidate" object inside
     * pcStats and is added only when pcStats is given. Unlike the other track events, "tracks" is
     * omitted entirely when trackInfos is null, rather than sent as an empty array.
     */
    public void reportPublish(long startPublishTs, long publishSuccessTs, List<? extends ReportItem> trackInfos,
                              RtcResult result, JSONObject pcStats, String pcSessionId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_PUBLISH_PC, result, pcSessionId);
        event.params.put("signal_take_time", publishSuccessTs - startPublishTs);
        if (pcStats != null) {
            event.params.put("up_stream_ip", pcStats.optJSONObject("iceCandidate").optString(""));
        }
        if (trackInfos != null) {
            event.params.put("tracks", toTrackArray(trackInfos));
        }
        // A null result is treated the same as a successful one for the manager's flag. Only a
        // non-null failed result passes false.
        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * Mirrors reportPublish for the receiving side: the IP goes under "down_stream_ip" and no
     * track list is attached.
     */
    public void reportSubscribe(long startSubscribeTs, long subscribeSuccessTs, RtcResult result,
                                JSONObject pcStats, String pcSessionId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_SUBSCRIBE_PC, result, pcSessionId);
        event.params.put("signal_take_time", subscribeSuccessTs - startSubscribeTs);
        if (pcStats != null) {
            event.params.put("down_stream_ip", pcStats.optJSONObject("iceCandidate").optString(""));
        }
        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * Carries only the numeric leave reason. It uses the plain report overload, so no success flag
     * is passed.
     */
    public void reportLeaveRoom(int leaveRoomReason) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_LEAVE_ROOM);
        event.params.put("leave_reason_code", leaveRoomReason);
        reporter.report(event);
    }

    /**
     * toTrackArray turns a null list into an empty array, so "tracks" is always present here.
     * Timing is computed as end minus start.
     */
    public void reportUnpublishTracks(long startUnpublishTs, long unpublishSuccessTs, List<? extends ReportItem> trackInfos,
                                      RtcResult result, String pcSessionId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_UNPUBLISH_TRACKS, result, pcSessionId);
        event.params.put("tracks", toTrackArray(trackInfos));
        event.params.put("signal_take_time", unpublishSuccessTs - startUnpublishTs);
        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * Same shape as reportUnpublishTracks: the track list is always present, possibly empty, and
     * the result decides the success flag.
     */
    public void reportUnsubscribeTracks(long startUnsubscribeTs, long unsubscribeSuccessTs, List<? extends ReportItem> trackInfos,
                                        RtcResult result, String pcSessionId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_UNSUBSCRIBE_TRACKS, result, pcSessionId);
        event.params.put("tracks", toTrackArray(trackInfos));
        event.params.put("signal_take_time", unsubscribeSuccessTs - startUnsubscribeTs);
        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * Like reportPublish, but without ICE information, and "tracks" is always set because
     * toTrackArray tolerates null.
     */
    public void reportPublishTracks(long startPublishTs, long publishSuccessTs, List<? extends ReportItem> trackInfos,
                                    RtcResult result, String pcSessionId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_PUBLISH_TRACKS, result, pcSessionId);
        event.params.put("signal_take_time", publishSuccessTs - startPublishTs);
        event.params.put("tracks", toTrackArray(trackInfos));
        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * The track list is rebuilt from the server response rather than from ReportItem objects. Each
     * entry's "trackid" is renamed to "track_id", and "status" and "profile" are copied. Missing
     * string fields become "" and a missing status becomes false, through the opt accessors.
     */
    public void reportSubscribeTracks(long startSubscribeTs, long subscribeSuccessTs, RtcResult result,
                                      JSONObject subscribeJson, String pcSessionId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_SUBSCRIBE_TRACKS, result, pcSessionId);
        event.params.put("signal_take_time", subscribeSuccessTs - startSubscribeTs);

        if (subscribeJson != null) {
            JSONArray tracksArray = new JSONArray();
            JSONArray jsonArray = subscribeJson.optJSONArray("tracks");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject trackObj = new JSONObject();
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                JsonUtil.put(trackObj, "track_id", jsonObject.optString("trackid"));
                JsonUtil.put(trackObj, "status", jsonObject.optBoolean("status"));
                JsonUtil.put(trackObj, "profile", jsonObject.optString("profile"));
                tracksArray.put(trackObj);
            }
            event.params.put("tracks", tracksArray);
        }

        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * Shared by the three auth events. The agent string joins the platform, the device model and
     * the SDK level. DNS time and server IP are always fixed placeholders. The error message is
     * cleared on success so only failures carry text. result is dereferenced without a null check,
     * so callers must supply one. room_token is omitted when null, and access_token is always put.
     */
    private void fillAuthInfo(RtcEvent event, long startAuthTs, long authSuccessTs,
                              RtcResult result, String roomToken, String accessToken) {
        event.params.put("auth_agent", "Android-" + IdGenerator.getModel() + "-" + Build.VERSION.SDK_INT);
        event.params.put("auth_start_time", startAuthTs);
        event.params.put("auth_dns_time", 0);
        event.params.put("auth_server_ip", "");
        event.params.put("auth_error_code", result.getCode());
        event.params.put("auth_error_message", result.isSuccess() ? "" : result.getMessage());
        event.params.put("auth_take_time", authSuccessTs - startAuthTs);
        if (roomToken != null) {
            event.params.put("room_token", roomToken);
        }
        event.params.put("access_token", accessToken);
    }

    /**
     * The end timestamp is taken at report time, so auth_take_time measures from startAuthTs until
     * this call.
     */
    public void reportMcsAuth(long startAuthTs, RtcResult result,
                              String roomToken, String accessToken) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_MCS_AUTH);
        fillAuthInfo(event, startAuthTs, System.currentTimeMillis(), result, roomToken, accessToken);

        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * Passes no room token, so the event has no "room_token" key. It also uses the plain report
     * overload, so no success flag is derived from the result.
     */
    public void reportSignalAuth(long startAuthTs, RtcResult result, String accessToken) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_SIGNAL_AUTH);
        fillAuthInfo(event, startAuthTs, System.currentTimeMillis(), result, null, accessToken);
        reporter.report(event);
    }

    /**
     * The result is attached through the event constructor, but reporting goes through the
     * overload without a success flag. No peer-connection session id is attached.
     */
    public void reportMuteTracks(long startMuteTs, long muteSuccessTs, List<? extends ReportItem> trackInfos,
                                 RtcResult result) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_MUTE_TRACKS, result);
        event.params.put("tracks", toTrackArray(trackInfos));
        event.params.put("signal_take_time", muteSuccessTs - startMuteTs);
        reporter.report(event);
    }

    /**
     * Builds a one-element "track_stats" array for a single track, and returns without reporting
     * when stats is null. Bitrate and loss rate are taken from the video or audio fields according
     * to the track kind. Extra stats are read from the track's stats map, and missing keys fall
     * back to 0 or "".
     */
    public void reportMediaStatistics(TrackStats stats, boolean publish) {
        if (stats == null) {
            return;
        }
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_MEDIA_STATISTICS);
        // CPU load is sampled at reporting time, not when the stats were collected.
        event.params.put("cpu_loading", CpuMonitor.getCpuLoading());

        JSONArray trackStats = new JSONArray();
        final boolean isVideo = stats.kind == QNTrackKind.VIDEO;
        JSONObject track = new JSONObject();
        JsonUtil.put(track, "track_id", stats.trackId);
        JsonUtil.put(track, "kind", stats.kind);
        JsonUtil.put(track, "method", publish ? "send" : "receive");
        JsonUtil.put(track, "framerate", stats.videoFrameRate);
        JsonUtil.put(track, "", isVideo ? stats.videoBitrate : stats.audioBitrate);
        JsonUtil.put(track, "packet_lost_rate", isVideo ? stats.videoLostRate : stats.audioLostRate);
        JsonUtil.put(track, "", stats.rtt);
        JsonUtil.put(track, "rtc_message_took", stats.rtcMessageTook);
        JSONObject extraStats = new JSONObject();
        Map<String, Object> multitrackStats = stats.getStatsMap();
        if (isVideo) {
            JsonUtil.put(extraStats, "nack_count", multitrackStats.get("nack_count"));
            JsonUtil.put(extraStats, "fir_count", multitrackStats.get("fir_count"));
            JsonUtil.put(extraStats, "pli_count", multitrackStats.get("pli_count"));
            JsonUtil.put(extraStats, "width", stats.frameWidth);
            JsonUtil.put(extraStats, "height", stats.frameHeight);
            JsonUtil.put(extraStats, "frame_encoded", multitrackStats.get("frame_encoded") == null ? 0 : multitrackStats.get("frame_encoded"));
            JsonUtil.put(extraStats, "frame_decoded", multitrackStats.get("frame_decoded") == null ? 0 : multitrackStats.get("frame_decoded"));
            JsonUtil.put(extraStats, "encoder_name", multitrackStats.get("encoder_name") == null ? "" : multitrackStats.get("encoder_name"));
            JsonUtil.put(extraStats, "encode_avg_ms", multitrackStats.get("encode_avg_time") == null ? 0 : multitrackStats.get("encode_avg_time"));
        } else {
            // A present volume value must be a Double, because it is cast to double. A value of
            // any other boxed type would throw ClassCastException.
            JsonUtil.put(extraStats, "track_audio_volume", multitrackStats.get("track_audio_volume") == null ? 0 : (double) multitrackStats.get("track_audio_volume"));
        }
        // The casts require the map to hold an Integer for the delay and a Long for the count when
        // present. A missing key is treated as 0.
        int jitterBufferDelay = multitrackStats.get("jitter_buffer_delay") == null ? 0 : (int) multitrackStats.get("jitter_buffer_delay");
        long jitterBufferEmittedCount = multitrackStats.get("jitter_buffer_emitted_count") == null ? 0 : (long) multitrackStats.get("jitter_buffer_emitted_count");
        // Both values must be non-zero, so a zero count never produces an infinite or NaN average.
        // For example, a delay of 2 and a count of 100 give 2 / 100 * 1000 = 20.0. When the guard
        // fails, the key is left out.
        if (jitterBufferDelay != 0 && jitterBufferEmittedCount != 0) {
            JsonUtil.put(extraStats, "average_jitter_buffer_delay", ((float) jitterBufferDelay / (float) jitterBufferEmittedCount * 1000f));
        }
        // Both byte counters are always written, whether the track sends or receives. An absent
        // counter is written as 0.
        JsonUtil.put(extraStats, "bytes_sent", multitrackStats.get("bytes_sent") == null ? 0 : multitrackStats.get("bytes_sent"));
        JsonUtil.put(extraStats, "bytes_received", multitrackStats.get("bytes_received") == null ? 0 : multitrackStats.get("bytes_received"));
        JsonUtil.put(track, "extra_stats", extraStats);
        trackStats.put(track);
        event.params.put("track_stats", trackStats);
        reporter.report(event);
    }

    /**
     * Drops a notification whose state equals the last one reported, so repeated callbacks for the
     * same state produce one event.
     */
    public void reportRoomStateChanged(int roomState, int roomStateChangeReason, String roomStateChangeDescription) {
        if (roomState == this.roomState) {
            return;
        }
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_ROOM_STATE_CHANGED);
        event.params.put("room_state", roomState);
        event.params.put("state_change_code", roomStateChangeReason);
        event.params.put("state_change_reason", roomStateChangeDescription == null ? "" : roomStateChangeDescription);
        reporter.report(event);
        // The stored state is updated only after reporting, so the next call compares against the
        // state just sent.
        this.roomState = roomState;
    }

    /**
     * Always reports with a false success flag, regardless of the code.
     */
    public void reportSdkError(int code, String msg) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_SDK_ERROR);
        event.params.put("error_code", code);
        event.params.put("error_msg", msg);
        reporter.report(event, false);
    }

    /**
     * The added and removed track arrays are attached only when non-null, so an update that only
     * removes tracks carries no "add" key.
     */
    public void reportUpdateMergeTracks(String jobId, JSONArray mergedTracks, JSONArray removeTracks) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_UPDATE_MERGE_TRACKS);
        event.params.put("", jobId);
        if (mergedTracks != null) {
            event.params.put("add", mergedTracks);
        }
        if (removeTracks != null) {
            event.params.put("remove", removeTracks);
        }
        reporter.report(event);
    }

    public void reportStopMerge(String jobId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_STOP_MERGE);
        event.params.put("", jobId);
        reporter.report(event);
    }

    /**
     * The result is attached through the constructor, and timing is end minus start. It is
     * reported without a success flag.
     */
    public void reportCreateMergeJob(long startMergeTs, long mergeSuccessTs, String jobId, RtcResult result) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_CREATE_MERGE_JOB, result);
        event.params.put("", jobId);
        event.params.put("signal_take_time", mergeSuccessTs - startMergeTs);
        reporter.report(event);
    }

    /**
     * Same shape as reportCreateMergeJob, but with the forward-job event type.
     */
    public void reportCreateForwardJob(long startForwardTs, long forwardSuccessTs, String jobId, RtcResult result) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_CREATE_FORWARD_JOB, result);
        event.params.put("", jobId);
        event.params.put("signal_take_time", forwardSuccessTs - startForwardTs);
        reporter.report(event);
    }

    public void reportStopForwardJob(String jobId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_STOP_FORWARD_JOB);
        event.params.put("", jobId);
        reporter.report(event);
    }

    /**
     * type is 1 for an input device and 0 for an output device. The description string is passed
     * through as given.
     */
    public void reportDeviceChanged(boolean isInput, String deviceInfos) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_DEVICE_CHANGED);
        event.params.put("type", isInput ? 1 : 0);
        event.params.put("desc", deviceInfos);
        reporter.report(event);
    }

    /**
     * pc_type is 0 for the publishing connection and 1 for the subscribing one. The numeric state
     * and its name are both sent.
     */
    public void reportIceConnectionState(boolean publish, int eventCode, String eventDescription, String pcSessionId) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_ICE_CONNECTION_STATE);
        event.params.put("pc_type", publish ? 0 : 1);
        event.params.put("state", eventCode);
        event.params.put("state_name", eventDescription);
        event.params.put("", pcSessionId);
        reporter.report(event);
    }

    public void reportFirstFrameDecoded(String id) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_FIRST_FRAME_DECODED);
        event.params.put("track_id", id);
        reporter.report(event);
    }

    /**
     * Reuses the session id from the last init, so the init and uninit events of one session can
     * be matched.
     */
    public void uninit() {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_UNINIT);
        event.params.put("", getSessionId());
        reporter.report(event);
    }

    public void reportDefaultSetting(JSONObject defaultSetting) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_DEFAULT_SETTING);
        event.params.put("setting", defaultSetting);
        reporter.report(event);
    }

    /**
     * This method, reportSubscribeDisconnect and reportWebsocketError share one event type. Only
     * the event_reason and event_description strings tell them apart.
     */
    public void reportPublishDisconnect() {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_ABNORMAL_DISCONNECT);
        event.params.put("event_reason", "on-pubpc-restart-notify");
        event.params.put("event_description", "local media stream sends no data for a long time");
        reporter.report(event);
    }

    public void reportSubscribeDisconnect() {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_ABNORMAL_DISCONNECT);
        event.params.put("event_reason", "on-subpc-restart-notify");
        event.params.put("event_description", "remote media stream sends no data for a long time");
        reporter.report(event);
    }

    /**
     * Unlike the two restart notices, the description here is supplied by the caller.
     */
    public void reportWebsocketError(String description) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_ABNORMAL_DISCONNECT);
        event.params.put("event_reason", "websocket_error");
        event.params.put("event_description", description);
        reporter.report(event);
    }

    /**
     * Converts the response tracks the same way as reportSubscribeTracks, renaming "trackid" to
     * "track_id", but it reports without a success flag.
     */
    public void reportSubProfile(long startSubProfileTs, long subProfileSuccessTs, RtcResult result, JSONObject jsonObject) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_SUB_PROFILE, result);
        event.params.put("signal_take_time", subProfileSuccessTs - startSubProfileTs);

        if (jsonObject != null) {
            JSONArray tracksArray = new JSONArray();
            JSONArray jsonArray = jsonObject.optJSONArray("tracks");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject trackObj = new JSONObject();
                JSONObject obj = jsonArray.optJSONObject(i);
                JsonUtil.put(trackObj, "track_id", obj.optString("trackid"));
                JsonUtil.put(trackObj, "status", obj.optBoolean("status"));
                JsonUtil.put(trackObj, "profile", obj.optString("profile"));
                tracksArray.put(trackObj);
            }
            event.params.put("tracks", tracksArray);
        }
        reporter.report(event);
    }

    /**
     * A null argument still produces an event, just without the track_id and profile keys.
     */
    public void reportProfileChange(JSONObject jsonObject) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_PROFILE_CHANGE_NOTIFY);

        if (jsonObject != null) {
            event.params.put("track_id", jsonObject.optString("trackid"));
            event.params.put("profile", jsonObject.optString("profile"));
        }

        reporter.report(event);
    }

    /**
     * result must be non-null. A null node info is replaced with "" so the key is always present.
     */
    public void reportWebsocketConnect(ConnectStats result) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_WEBSOCKET_CONNECT);
        event.params.put("happy_dns_resolve_time", result.getDnsResolveTime());
        event.params.put("happy_dns_take_effect", result.isDnsTakeEffect());
        event.params.put("socket_connect_time", result.getConnectTime());
        event.params.put("socket_connect_success", result.isConnectSuccess());
        event.params.put("socket_node_info", result.getNodeInfo() == null ? "" : result.getNodeInfo());
        reporter.report(event);
    }

    public void reportWebsocketHandshake(long handshakeCost, boolean success) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_WEBSOCKET_HANDSHAKE);
        event.params.put("socket_handshake_time", handshakeCost);
        event.params.put("socket_handshake_success", success);
        reporter.report(event);
    }

    /**
     * network_type is always present. A null type maps to -1 and leaves out network_name. The
     * grade name is added only when a grade is given.
     */
    public void reportNetworkChange(NetworkMonitorAutoDetect.ConnectionType networkType, QNNetworkGrade networkGrade) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_NETWORK_CHANGE);
        event.params.put("network_type", toNetworkType(networkType));
        if (networkType != null) {
            event.params.put("network_name", networkType.name());
        }
        if (networkGrade != null) {
            event.params.put("network_grade", networkGrade.name());
        }
        reporter.report(event);
    }

    /**
     * Freeze and total durations are passed through unchanged, so any freeze ratio is left to the
     * receiver. The audio variant below has the same layout.
     */
    public void reportVideoPlayQuality(String trackId, long freezedTime, long playingTime) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_VIDEO_PLAY_QUALITY);
        event.params.put("track_id", trackId);
        event.params.put("freeze_duration", freezedTime);
        event.params.put("total_duration", playingTime);
        reporter.report(event);
    }

    public void reportAudioPlayQuality(String trackId, long freezedTime, long playingTime) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_AUDIO_PLAY_QUALITY);
        event.params.put("track_id", trackId);
        event.params.put("freeze_duration", freezedTime);
        event.params.put("total_duration", playingTime);
        reporter.report(event);
    }

    /**
     * join_take_time is result time minus start time. The start time is also sent as is.
     */
    public void reportUserJoinResult(long startJoinTime, long joinResultTime, int joinResultCode, String joinErrorMessage) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_USER_JOIN_RESULT);
        event.params.put("join_start_time", startJoinTime);
        event.params.put("join_take_time", joinResultTime - startJoinTime);
        event.params.put("join_result_code", joinResultCode);
        event.params.put("join_error_message", joinErrorMessage);
        reporter.report(event);
    }

    /**
     * role and options must be non-null. Each is reported by its numeric value.
     */
    public void reportSetClientRole(QNClientRole role, QNClientRoleOptions options) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_SET_CLIENT_ROLE);
        event.params.put("user_role", role.getValue());
        event.params.put("audience_latency_level", options.getValue());
        reporter.report(event);
    }

    /**
     * Same auth layout as reportMcsAuth, under the relay-auth event type.
     */
    public void reportMcuRelayAuth(long startAuthTs, RtcResult result,
                                   String roomToken, String accessToken) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_MCU_RELAY_AUTH);
        fillAuthInfo(event, startAuthTs, System.currentTimeMillis(), result, roomToken, accessToken);

        reporter.report(event, result == null || result.isSuccess());
    }

    /**
     * Start and update relay events share fillRelayInfo and differ only in event type.
     */
    public void reportStartMediaRelay(QNMediaRelayConfiguration mediaRelayConfiguration,
                                      Map<String, RelayDestination> destinations) {

        RtcEvent event = new RtcEvent(RtcEventType.EVENT_START_MEDIA_RELAY);
        fillRelayInfo(event, mediaRelayConfiguration, destinations);
        reporter.report(event);
    }

    public void reportUpdateMediaRelay(QNMediaRelayConfiguration mediaRelayConfiguration,
                                       Map<String, RelayDestination> destinations) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_UPDATE_MEDIA_RELAY);
        fillRelayInfo(event, mediaRelayConfiguration, destinations);
        reporter.report(event);
    }

    /**
     * Carries no parameters beyond what the event constructor provides.
     */
    public void reportStopMediaRelay() {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_STOP_MEDIA_RELAY);
        reporter.report(event);
    }

    /**
     * The source room falls back to empty name and token when it is absent, and its uid is always
     * "". Each destination room gets a uid from the destinations map, keyed by room name. It falls
     * back to "" when the map is null or has no entry for that room.
     */
    private void fillRelayInfo(RtcEvent event, QNMediaRelayConfiguration mediaRelayConfiguration, Map<String, RelayDestination> destinations) {
        JSONObject sourceRoomInfo = new JSONObject();
        if (mediaRelayConfiguration.getSrcRoomInfo() != null) {
            JsonUtil.put(sourceRoomInfo, "room_name", mediaRelayConfiguration.getSrcRoomInfo().getRoomName());
            JsonUtil.put(sourceRoomInfo, "room_token", mediaRelayConfiguration.getSrcRoomInfo().getRelayToken());
        } else {
            JsonUtil.put(sourceRoomInfo, "room_name", "");
            JsonUtil.put(sourceRoomInfo, "room_token", "");
        }
        JsonUtil.put(sourceRoomInfo, "uid", "");
        event.params.put("source_info", sourceRoomInfo);
        JSONArray destRoomInfos = new JSONArray();
        for (QNMediaRelayInfo info : mediaRelayConfiguration.getDestRoomInfoList()) {
            JSONObject destRoomInfo = new JSONObject();
            JsonUtil.put(destRoomInfo, "room_name", info.getRoomName());
            JsonUtil.put(destRoomInfo, "room_token", info.getRelayToken());
            if (destinations != null && destinations.get(info.getRoomName()) != null) {
                JsonUtil.put(destRoomInfo, "uid", destinations.get(info.getRoomName()).userId);
            } else {
                JsonUtil.put(destRoomInfo, "uid", "");
            }
            destRoomInfos.put(destRoomInfo);
        }
        event.params.put("destination_infos", destRoomInfos);
    }

    public void reportAudioRecordError(String eventType, String description) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_AUDIO_RECORD_ERROR);
        event.params.put("event_type", eventType);
        event.params.put("event_description", description);
        reporter.report(event);
    }

    public void reportAudioPlayOutError(String eventType, String description) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_AUDIO_PLAY_OUT_ERROR);
        event.params.put("event_type", eventType);
        event.params.put("event_description", description);
        reporter.report(event);
    }

    /**
     * Reported as a generic API-fired event. The API name identifies the call, and the
     * configuration goes in a one-element "parameters" array. The config and its audio quality
     * must be non-null.
     */
    public void reportCreateMicrophoneTrack(QNMicrophoneAudioTrackConfig config) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_API_FIRED);
        event.params.put("api_name", "CreateMicrophoneAudioTrack");
        JSONObject audioQuality = new JSONObject();
        JsonUtil.put(audioQuality, "sample_rate", config.getAudioQuality().getSampleRate());
        JsonUtil.put(audioQuality, "channel_count", config.getAudioQuality().getChannelCount());
        JsonUtil.put(audioQuality, "bits_per_sample", config.getAudioQuality().getBitsPerSample());
        JsonUtil.put(audioQuality, "bitrate", config.getAudioQuality().getBitrate());
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "audio_quality", audioQuality);
        JsonUtil.put(jsonObject, "tag", config.getTag());
        JsonUtil.put(jsonObject, "communication_mode_on", config.isCommunicationModeOn());
        JSONArray parameters = new JSONArray();
        parameters.put(jsonObject);
        event.params.put("parameters", parameters);
        reporter.report(event);

    }

    /**
     * Same layout as the microphone variant, but without the communication-mode flag.
     */
    public void reportCreateCustomTrack(QNCustomAudioTrackConfig config) {
        RtcEvent event = new RtcEvent(RtcEventType.EVENT_API_FIRED);
        event.params.put("api_name", "CreateCustomAudioTrack");
        JSONObject audioQuality = new JSONObject();
        JsonUtil.put(audioQuality, "sample_rate", config.getAudioQuality().getSampleRate());
        JsonUtil.put(audioQuality, "channel_count", config.getAudioQuality().getChannelCount());
        JsonUtil.put(audioQuality, "bits_per_sample", config.getAudioQuality().getBitsPerSample());
        JsonUtil.put(audioQuality, "bitrate", config.getAudioQuality().getBitrate());
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "audio_quality", audioQuality);
        JsonUtil.put(jsonObject, "tag", config.getTag());
        JSONArray parameters = new JSONArray();
        parameters.put(jsonObject);
        event.params.put("parameters", parameters);
        reporter.report(event);
    }

    // 2 = ethernet, 1 = wifi, 0 = cellular, -1 = anything else
    private int toNetworkType(NetworkMonitorAutoDetect.ConnectionType networkType) {
        // A null type is handled before any equals call.
        if (networkType == null) {
            return -1;
        }
        if (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
            return 2;
        } else if (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
            return 1;
        } else if (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G) ||
                networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G) ||
                networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G) ||
                networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G) ||
                networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * A null list yields an empty array rather than null. Otherwise each item contributes its own
     * toJson output, in list order.
     */
    private static JSONArray toTrackArray(List<? extends ReportItem> trackInfos) {
        JSONArray jsonArray = new JSONArray();
        if (trackInfos != null) {
            for (ReportItem trackInfo : trackInfos) {
                jsonArray.put(trackInfo.toJson());
            }
        }
        return jsonArray;
    }
}
