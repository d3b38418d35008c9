/*
 * Holds one sample's numbers as public fields, plus a free-form map for values beyond them. toJson
 * reduces the sample to the QoS entry: the track ID, rtt, the kind in lower case, and the one lost
 * rate that fits the kind.
 */
package com.qiniu.droid.rtc.stats;

import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.http.JsonUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * One statistics sample of a track (one ssrc), or one track's entry of a QoS message.
 * Lost rates are percentages.
 */
public class TrackStats {
    public String userId;
    public String trackId;
    public QNTrackKind kind;
    public QNNetworkGrade networkGrade;
    public int rtt;
    public int frameWidth;
    public int frameHeight;
    public int videoFrameRate;
    public int videoBitrate;
    public int audioBitrate;
    public int videoLostRate;
    public int audioLostRate;
    public long ssrc;
    public int rtcMessageTook;
    /**
     * Extra values beyond the fields. getStatsMap hands out this live map rather than a copy, so
     * changes a caller makes show up here.
     */
    private final Map<String, Object> statsMap = new HashMap<>();

    public void put(String key, Object value) {
        statsMap.put(key, value);
    }

    public Map<String, Object> getStatsMap() {
        return statsMap;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "track", trackId);
        JsonUtil.put(json, "rtt", rtt);
        // A null kind gives an empty string. Locale.ENGLISH keeps the lower-casing the same
        // whatever the device locale is.
        JsonUtil.put(json, "kind", kind == null ? "" : kind.name().toLowerCase(Locale.ENGLISH));
        // Only one rate is sent: videoLostRate for VIDEO, and audioLostRate for any other kind,
        // null included.
        JsonUtil.put(json, "lostRate", kind == QNTrackKind.VIDEO ? videoLostRate : audioLostRate);
        return json;
    }
}
