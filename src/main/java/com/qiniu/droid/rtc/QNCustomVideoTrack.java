/*
 * Local video track whose frames the app pushes one at a time.
 */
package com.qiniu.droid.rtc;

public interface QNCustomVideoTrack extends QNLocalVideoTrack {
    void pushVideoFrame(QNVideoFrame frame);
}
