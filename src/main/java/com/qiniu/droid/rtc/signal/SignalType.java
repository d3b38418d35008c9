/*
 * Names each signalling message kind and pairs it with its string value. fromValue maps a string
 * back to its constant through a map filled once when the enum is initialised. Many request kinds
 * have a matching constant whose value adds -res.
 */
package com.qiniu.droid.rtc.signal;

import java.util.HashMap;
import java.util.Map;

public enum SignalType {

    TEST("client-mock-test"),

    DISCONNECT("disconnect"),

    PING("ping"),
    PONG("pong"),

    // 认证
    AUTH("auth"),
    AUTH_RES("auth-res"),

    // 用户上下线
    ON_PLAYER_IN("on-player-in"),
    ON_PLAYER_OUT("on-player-out"),

    // 协商发布
    PUB_PC("pubpc"),
    PUB_PC_RES("pubpc-res"),
    PUB_PC_CLOSE("pubpc-close"),
    PUB_PC_CLOSE_RES("pubpc-close-res"),
    PUB_PC_RESTART("pubpc-restart"),
    PUB_PC_RESTART_RES("pubpc-restart-res"),
    ON_PUB_PC_CONNECTED("on-pubpc-connected"),
    ON_PUB_PC_DISCONNECTED("on-pubpc-disconnected"),
    ON_PUB_PC_RESTART_NOTIFY("on-pubpc-restart-notify"),

    // 发布/取消发布/静音
    PUB_TRACKS("pub-tracks"),
    PUB_TRACKS_RES("pub-tracks-res"),
    UNPUB_TRACKS("unpub-tracks"),
    UNPUB_TRACKS_RES("unpub-tracks-res"),
    MUTE_TRACKS("mute-tracks"),
    MUTE_TRACKS_RES("mute-tracks-res"),

    // 有其他人发布/取消发布
    ON_ADD_TRACKS("on-add-tracks"),
    ON_REMOVE_TRACKS("on-remove-tracks"),

    // 协商订阅
    SUB_PC("subpc"),
    SUB_PC_RES("subpc-res"),
    SUB_PC_CLOSE("subpc-close"),
    SUB_PC_CLOSE_RES("subpc-close-res"),
    SUB_PC_RESTART("subpc-restart"),
    SUB_PC_RESTART_RES("subpc-restart-res"),
    ON_SUB_PC_CONNECTED("on-subpc-connected"),
    ON_SUB_PC_DISCONNECTED("on-subpc-disconnected"),
    ON_SUB_PC_RESTART_NOTIFY("on-subpc-restart-notify"),

    // 订阅/取消订阅
    SUB_TRACKS("sub-tracks"),
    SUB_TRACKS_RES("sub-tracks-res"),
    UNSUB_TRACKS("unsub-tracks"),
    UNSUB_TRACKS_RES("unsub-tracks-res"),

    // 订阅以及订阅变化
    SET_SUB_TRACK_PROFILE("set-sub-profile"),
    SET_SUB_TRACK_PROFILE_RES("set-sub-profile-res"),
    ON_SUB_PROFILE_CHANGED("on-sub-profile-changed"),

    // 合流
    CREATE_MERGE_JOB("create-merge-job"),
    CREATE_MERGE_JOB_RES("create-merge-job-res"),
    /**
     * Unlike job creation, stopping a merge or forward job has no -res constant here.
     */
    STOP_MERGE_STREAM("stop-merge"),
    UPDATE_MERGE_TRACKS("update-merge-tracks"),
    UPDATE_MERGE_TRACKS_RES("update-merge-tracks-res"),
    /**
     * Merge and forward job values differ only by prefix: on-merge-job-connected versus
     * on-job-connected.
     */
    MERGE_JOB_CONNECTED("on-merge-job-connected"),
    MERGE_JOB_DISCONNECTED("on-merge-job-disconnected"),

    // 转推
    CREATE_FORWARD_JOB("create-forward-job"),
    CREATE_FORWARD_JOB_RES("create-forward-job-res"),
    STOP_FORWARD_JOB("stop-forward"),
    FORWARD_JOB_CONNECTED("on-job-connected"),
    FORWARD_JOB_DISCONNECTED("on-job-disconnected"),

    // 控制
    CONTROL("control"),
    CONTROL_RES("control-res"),
    /**
     * Its value, kickplayer, does not follow the constant's name.
     */
    CONTROL_KICK_OUT_USER("kickplayer"),

    // QoS
    SEND_QOS_MESSAGE("send-qos-message"),
    SEND_QOS_MESSAGE_RES("send-qos-message-res"),
    ON_QOS_MESSAGE("on-qos-messages"),

    // 获取音视频统计信息
    GET_TRACK_PUB_STAT("get-track-pub-stat"),
    GET_TRACK_PUB_STAT_RES("get-track-pub-stat-res"),

    // 发送IM消息
    SEND_MESSAGE("send-message"),
    ON_MESSAGE("on-messages"),
    ON_PLAYER_RECONNECT_NOTIFY("on-player-reconnect"),
    ON_PLAYER_RECONNECT_IN_NOTIFY("on-player-reconnect-in"),
    SET_PRIVILEGES("set-privileges"),
    SET_PRIVILEGES_RES("set-privileges-res"),

    // 媒体中转
    START_MEDIA_RELAY("start-media-relay"),
    START_MEDIA_RELAY_RES("start-media-relay-res"),
    UPDATE_MEDIA_RELAY("update-media-relay"),
    UPDATE_MEDIA_RELAY_RES("update-media-relay-res"),
    STOP_MEDIA_RELAY("stop-media-relay"),
    STOP_MEDIA_RELAY_RES("stop-media-relay-res"),
    ON_MEDIA_RELAY_STATE("on-media-relay-state");

    /**
     * The string fromValue matches against; getValue returns it unchanged.
     */
    private final String value;

    SignalType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Filled in the static block rather than in the constructor, because an enum constructor can't
     * refer to the enum's non-constant static fields.
     */
    private static final Map<String, SignalType> valueMap = new HashMap<>();

    static {
        // Each value becomes a key, so a lookup needs an exact, case-sensitive match.
        for (SignalType v : SignalType.values()) {
            valueMap.put(v.getValue(), v);
        }
    }

    /**
     * Returns null for any string that matches no constant, including null.
     */
    public static SignalType fromValue(String value) {
        return valueMap.get(value);
    }
}
