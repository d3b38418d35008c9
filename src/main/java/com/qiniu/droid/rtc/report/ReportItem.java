package com.qiniu.droid.rtc.report;

import org.json.JSONObject;

/**
 * An item of a QoS event's list (a track), written as JSON.
 */
public interface ReportItem {
    /**
     * Builds this item's entry for the event's list.
     */
    JSONObject toJson();
}
