/*
 * Describes how one track is placed in a transcoding layout: its id, position, z order, size,
 * render mode and SEI flag. toJsonObject writes these under the short keys trackid, x, y, z, w, h,
 * stretchMode and supportsei. Lists of these are what QNRTCClient passes to the engine to add or
 * remove tracks in a merge stream.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.http.JsonUtil;

import org.json.JSONObject;

public class QNTranscodingLiveStreamingTrack {
    private String mTrackID;
    private int mX;
    private int mY;
    private int mZOrder;
    private int mWidth;
    private int mHeight;
    /**
     * Defaults to ASPECT_FILL; only a null mode drops the stretchMode key.
     */
    private QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    private boolean mSEIEnabled;

    public String getTrackID() {
        return mTrackID;
    }

    public void setTrackID(String trackID) {
        mTrackID = trackID;
    }

    public int getX() {
        return mX;
    }

    public void setX(int x) {
        mX = x;
    }

    public int getY() {
        return mY;
    }

    public void setY(int y) {
        mY = y;
    }

    public int getZOrder() {
        return mZOrder;
    }

    public void setZOrder(int zOrder) {
        mZOrder = zOrder;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    public void setRenderMode(QNRenderMode mode) {
        mRenderMode = mode;
    }

    public boolean isSEIEnabled() {
        return mSEIEnabled;
    }

    public void setSEIEnabled(boolean seiEnabled) {
        mSEIEnabled = seiEnabled;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "trackid", getTrackID());
        if (getRenderMode() != null) {
            JsonUtil.put(jsonObject, "stretchMode", getRenderMode().getMode());
        }
        // Position, order and size are always written, so an unset track serializes as x 0, y 0, z
        // 0, w 0, h 0.
        JsonUtil.put(jsonObject, "x", getX());
        JsonUtil.put(jsonObject, "y", getY());
        JsonUtil.put(jsonObject, "z", getZOrder());
        JsonUtil.put(jsonObject, "w", getWidth());
        JsonUtil.put(jsonObject, "h", getHeight());
        JsonUtil.put(jsonObject, "supportsei", isSEIEnabled());
        return jsonObject;
    }
}
