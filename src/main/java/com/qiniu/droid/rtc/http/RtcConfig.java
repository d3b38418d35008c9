package com.qiniu.droid.rtc.http;

import org.webrtc.VideoSourceOptions;

/**
 * Process-wide media settings; holds the options custom video sources are created with.
 */
public class RtcConfig {
    private static final RtcConfig instance = new RtcConfig();

    /**
     * One options object shared by all callers. A change made through the getter reaches every
     * later source.
     */
    private final VideoSourceOptions videoSourceOptions = new VideoSourceOptions();

    public static RtcConfig getInstance() {
        return instance;
    }

    public VideoSourceOptions getVideoSourceOptions() {
        return videoSourceOptions;
    }
}
