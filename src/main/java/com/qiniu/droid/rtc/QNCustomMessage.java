/*
 * Immutable custom message carrying an id, a user id, text content and a timestamp, as delivered
 * through onMessageReceived.
 */
package com.qiniu.droid.rtc;

public class QNCustomMessage {
    private final String mID;
    private final String mUserID;
    private final String mContent;
    private final long mTimestamp;

    /**
     * All four values are stored unchecked and exposed only through getters.
     */
    public QNCustomMessage(String id, String userID, String content, long timestamp) {
        mID = id;
        mUserID = userID;
        mContent = content;
        mTimestamp = timestamp;
    }

    public String getID() {
        return mID;
    }

    public String getUserID() {
        return mUserID;
    }

    public String getContent() {
        return mContent;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
}
