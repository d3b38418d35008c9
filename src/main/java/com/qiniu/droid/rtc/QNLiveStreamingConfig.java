/*
 * Mutable pair of stream id and URL for live streaming; the fields are protected, so subclasses
 * can reach them directly.
 */
package com.qiniu.droid.rtc;

public class QNLiveStreamingConfig {
    protected String mStreamID;
    protected String mUrl;

    public String getStreamID() {
        return mStreamID;
    }

    public void setStreamID(String streamID) {
        mStreamID = streamID;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
