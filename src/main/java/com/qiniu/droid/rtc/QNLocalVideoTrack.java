/*
 * Local video track that can play into a render view, send SEI data and report frames.
 */
package com.qiniu.droid.rtc;

public interface QNLocalVideoTrack extends QNLocalTrack {
    void play(QNRenderView view);

    void sendSEI(String payloadType, int repeatCount);

    /**
     * Same as the overload above, but with a byte payload as well.
     */
    void sendSEI(String payloadType, byte[] data, int repeatCount);

    void setVideoFrameListener(QNVideoFrameListener listener);
}
