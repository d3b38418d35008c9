/*
 * Holds the output settings for a transcoding live stream on top of the inherited stream id and
 * URL: frame size, frame rate, bitrate and bitrate range, render mode, watermark and background
 * images, and hold-last-frame and audio-only flags. Setters store values as given. toJsonObject
 * turns the settings into a JSON object and skips optional parts that are unset or invalid.
 * hashCode depends only on the inherited stream id and URL.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.http.HashUtils;
import com.qiniu.droid.rtc.http.JsonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNTranscodingLiveStreamingConfig extends QNLiveStreamingConfig {
    private int mWidth;
    private int mHeight;
    private int mVideoFrameRate;
    private int mBitrate;
    private int mMinBitrate;
    private int mMaxBitrate;
    /**
     * Defaults to ASPECT_FILL, so stretchMode is written unless the mode is set to null.
     */
    private QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    private List<QNTranscodingLiveStreamingImage> mWatermarks;
    private QNTranscodingLiveStreamingImage mBackground;
    private boolean mHoldLastFrame;
    private boolean mIsAudioOnly;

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

    public int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        mVideoFrameRate = videoFrameRate;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int bitrate) {
        mBitrate = bitrate;
    }

    public int getMinBitrate() {
        return mMinBitrate;
    }

    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * Both bounds are set together and stored as given; a bound of 0 or less is left out of the
     * JSON.
     */
    public void setBitrateRange(int minBitrate, int maxBitrate) {
        mMinBitrate = minBitrate;
        mMaxBitrate = maxBitrate;
    }

    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    public void setRenderMode(QNRenderMode mode) {
        mRenderMode = mode;
    }

    public List<QNTranscodingLiveStreamingImage> getWatermarks() {
        return mWatermarks;
    }

    public void setWatermarks(List<QNTranscodingLiveStreamingImage> watermarks) {
        mWatermarks = watermarks;
    }

    public QNTranscodingLiveStreamingImage getBackground() {
        return mBackground;
    }

    public void setBackground(QNTranscodingLiveStreamingImage background) {
        mBackground = background;
    }

    public boolean isHoldLastFrame() {
        return mHoldLastFrame;
    }

    public void setHoldLastFrame(boolean holdLastFrame) {
        mHoldLastFrame = holdLastFrame;
    }

    public boolean isAudioOnly() {
        return mIsAudioOnly;
    }

    public void setAudioOnly(boolean audioOnly) {
        mIsAudioOnly = audioOnly;
    }

    @Override
    public int hashCode() {
        // Starts at 23 and folds in only the stream id and URL, so configs that differ just in
        // size, bitrate or images hash alike.
        int result = 23;
        result = HashUtils.combineHash(result, mStreamID);
        result = HashUtils.combineHash(result, mUrl);
        return result;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        // These eight keys are always written, with frame rate under fps and bitrate under kbps,
        // even when a value is 0.
        JsonUtil.put(jsonObject, "id", getStreamID());
        JsonUtil.put(jsonObject, "publishUrl", getUrl());
        JsonUtil.put(jsonObject, "width", getWidth());
        JsonUtil.put(jsonObject, "height", getHeight());
        JsonUtil.put(jsonObject, "fps", getVideoFrameRate());
        JsonUtil.put(jsonObject, "kbps", getBitrate());
        JsonUtil.put(jsonObject, "holdLastFrame", mHoldLastFrame);
        JsonUtil.put(jsonObject, "audioOnly", isAudioOnly());
        // Range bounds are optional: setBitrateRange(0, 2000) writes only maxRate 2000.
        if (getMinBitrate() > 0) {
            JsonUtil.put(jsonObject, "minRate", getMinBitrate());
        }
        if (getMaxBitrate() > 0) {
            JsonUtil.put(jsonObject, "maxRate", getMaxBitrate());
        }
        if (getRenderMode() != null) {
            JsonUtil.put(jsonObject, "stretchMode", getRenderMode().getMode());
        }
        if ((mWatermarks != null) && !mWatermarks.isEmpty()) {
            JSONArray imageArray = new JSONArray();
            for (QNTranscodingLiveStreamingImage image : mWatermarks) {
                // Only images whose isValidate returns true are serialized.
                if (image.isValidate()) {
                    imageArray.put(image.toJsonObject());
                }
            }
            // The watermarks key is added only when at least one image survives, so a list of
            // all-invalid images adds nothing.
            if (imageArray.length() > 0) {
                JsonUtil.put(jsonObject, "watermarks", imageArray);
            }
        }
        // The background is written only when it is set and valid.
        if ((mBackground != null) && mBackground.isValidate()) {
            JsonUtil.put(jsonObject, "background", mBackground.toJsonObject());
        }
        return jsonObject;
    }
}
