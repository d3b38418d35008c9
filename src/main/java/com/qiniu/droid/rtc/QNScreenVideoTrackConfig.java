/*
 * Settings for a screen video track: a fixed tag, an encoder config and a multi-profile flag, with
 * setters returning this for chaining.
 */
package com.qiniu.droid.rtc;

public class QNScreenVideoTrackConfig {
    private final String mTag;
    /**
     * Each config gets its own encoder config, built from 640, 480 and 20.
     */
    private QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20);
    /**
     * Off unless setMultiProfileEnabled(true) is called.
     */
    private boolean mMultiProfileEnabled;

    public QNScreenVideoTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    public QNScreenVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }

    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    public QNScreenVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
        mMultiProfileEnabled = multiProfileEnabled;
        return this;
    }
}
