package com.qiniu.droid.rtc;

public interface QNNetworkQualityListener {
    /**
     * Called with the local user's network quality each time the local grade is updated.
     */
    void onNetworkQualityNotified(QNNetworkQuality quality);
}
