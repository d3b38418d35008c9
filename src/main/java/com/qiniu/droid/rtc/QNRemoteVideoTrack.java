/*
 * Remote video track that plays into a view, can be asked for a LOW, MEDIUM or HIGH profile, and
 * reports frames.
 */
package com.qiniu.droid.rtc;

public interface QNRemoteVideoTrack extends QNRemoteTrack {
    void play(QNRenderView view);

    void setProfile(QNTrackProfile profile);

    boolean isMultiProfileEnabled();

    void setVideoFrameListener(QNVideoFrameListener listener);
}
