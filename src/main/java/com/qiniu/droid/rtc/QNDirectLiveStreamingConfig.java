/*
 * Live-streaming settings that publish chosen local audio and video tracks directly. toJsonObject
 * serializes them into a JSON object with the stream id, the publish URL, an audio-only flag and
 * references to the tracks. The publish URL gets an internal flag appended as a query parameter,
 * and hashCode combines only the stream id and URL.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.http.HashUtils;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.http.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNDirectLiveStreamingConfig extends QNLiveStreamingConfig {
    private static final String TAG = "QNDirectLiveStreamingConfig";

    private QNLocalVideoTrack mVideoTrack;
    private QNLocalAudioTrack mAudioTrack;
    private boolean mInternalForward = true;

    public QNLocalVideoTrack getVideoTrack() {
        return mVideoTrack;
    }

    public void setVideoTrack(QNLocalVideoTrack videoTrack) {
        mVideoTrack = videoTrack;
    }

    public QNLocalAudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(QNLocalAudioTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    /**
     * Joins with "&" when the URL already has a query and "?" otherwise; since mInternalForward is
     * never changed here, "s/live?k=1" becomes "s/live?k=1&internal=true".
     */
    private String getPublishUrlInternal() {
        String query = "?";
        if (getUrl().contains("?")) {
            query = "&";
        }

        return getUrl() + query + "internal=" + mInternalForward;
    }

    /**
     * Tracks are not hashed, so configs that differ only in their tracks get the same hash.
     */
    @Override
    public int hashCode() {
        int rst = 23;

        rst = HashUtils.combineHash(rst, mStreamID);
        rst = HashUtils.combineHash(rst, mUrl);

        return rst;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtil.put(jsonObject, "id", getStreamID());
        JsonUtil.put(jsonObject, "publishUrl", getPublishUrlInternal());
        // audioOnly is true only when an audio track is set and no video track is.
        JsonUtil.put(jsonObject, "audioOnly", getAudioTrack() != null && getVideoTrack() == null);

        boolean audioDefined = mAudioTrack != null;
        boolean videoDefined = mVideoTrack != null;
        // With neither track set, the "tracks" key is left out entirely; otherwise the audio
        // reference comes before the video reference in the array.
        if (audioDefined || videoDefined) {
            JSONArray arr = new JSONArray();

            if (audioDefined) {
                JSONObject audioRef = new JSONObject();
                JsonUtil.put(audioRef, "trackid", mAudioTrack.getTrackID());
                arr.put(audioRef);
            }

            if (videoDefined) {
                JSONObject videoRef = new JSONObject();
                JsonUtil.put(videoRef, "trackid", mVideoTrack.getTrackID());
                arr.put(videoRef);
            }

            JsonUtil.put(jsonObject, "tracks", arr);
        }

        Logger.debug(TAG, "QNDirectLiveStreamingConfig json : " + jsonObject.toString());

        return jsonObject;
    }
}
