/*
 * Mutable image overlay for transcoded live streaming: a URL plus position and size, checked by
 * isValidate and serialized to JSON.
 */
package com.qiniu.droid.rtc;

import android.text.TextUtils;

import com.qiniu.droid.rtc.http.JsonUtil;

import org.json.JSONObject;

public class QNTranscodingLiveStreamingImage {
    private String mUrl;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setX(int x) {
        mX = x;
    }

    public void setY(int y) {
        mY = y;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public boolean isValidate() {
        // Needs a non-empty URL and a positive width and height; x and y are not checked, so a
        // width of 0 fails while a negative x passes.
        return !TextUtils.isEmpty(mUrl) && mWidth > 0 && mHeight > 0;
    }

    /**
     * Does not call isValidate itself, so an invalid image serializes too; the keys w and h hold
     * width and height.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "url", mUrl);
        JsonUtil.put(jsonObject, "x", mX);
        JsonUtil.put(jsonObject, "y", mY);
        JsonUtil.put(jsonObject, "w", mWidth);
        JsonUtil.put(jsonObject, "h", mHeight);
        return jsonObject;
    }
}
