package com.qiniu.droid.rtc;

import java.util.Map;

public interface QNMediaRelayResultCallback {
    /**
     * @param stateMap the relay state of each destination room, by room name
     */
    void onResult(Map<String, QNMediaRelayState> stateMap);

    /**
     * Failures come with a code and message instead of a state map.
     */
    void onError(int code, String msg);
}
