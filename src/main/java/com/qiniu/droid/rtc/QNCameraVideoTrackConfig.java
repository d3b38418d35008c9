/*
 * Builder-style settings for a camera track: a fixed tag plus camera facing, capture config,
 * encoder config and a multi-profile flag, with each setter returning this so calls chain.
 */
package com.qiniu.droid.rtc;

public class QNCameraVideoTrackConfig {
    private final String mTag;
    /**
     * Front camera unless setCameraFacing changes it.
     */
    private QNCameraFacing mCameraFacing = QNCameraFacing.FRONT;
    /**
     * Defaults to the shared CAPTURE_640x480 preset object, so every config left at its default
     * refers to the same instance.
     */
    private QNVideoCaptureConfig mVideoCaptureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;
    /**
     * Each config gets its own default encoder config, built from 640, 480 and 20.
     */
    private QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20);
    /**
     * False by default, as an unset boolean field.
     */
    private boolean mMultiProfileEnabled;

    public QNCameraVideoTrackConfig(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public QNCameraFacing getCameraFacing() {
        return mCameraFacing;
    }

    public QNCameraVideoTrackConfig setCameraFacing(QNCameraFacing cameraFacing) {
        mCameraFacing = cameraFacing;
        return this;
    }

    public QNVideoCaptureConfig getVideoCaptureConfig() {
        return mVideoCaptureConfig;
    }

    public QNCameraVideoTrackConfig setVideoCaptureConfig(QNVideoCaptureConfig videoCaptureConfig) {
        mVideoCaptureConfig = videoCaptureConfig;
        return this;
    }

    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    public QNCameraVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }

    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    public QNCameraVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
        mMultiProfileEnabled = multiProfileEnabled;
        return this;
    }
}
