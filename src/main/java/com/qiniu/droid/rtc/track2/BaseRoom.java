package com.qiniu.droid.rtc.track2;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.engine.ApiHostResolver;
import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.http.HttpConnection;
import com.qiniu.droid.rtc.http.IdGenerator;
import com.qiniu.droid.rtc.http.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room identity taken from the join token, and the room access (signalling token and access
 * info) the API host grants for it.
 */
abstract class BaseRoom {
    private static final String TAG = "RTCBaseRoom";
    protected final Context appContext;
    protected String appId;
    protected String roomName;
    protected String userId;
    protected String roomToken;
    protected String token;
    protected JSONObject accessInfo;

    BaseRoom(Context context) {
        appContext = context;
    }

    /**
     * Clears both the token identity and the granted access, so a later join starts again from
     * parseToken.
     */
    protected void reset() {
        appId = null;
        roomName = null;
        userId = null;
        roomToken = null;
        token = null;
        accessInfo = null;
    }

    /**
     * The join token has three ':'-separated parts; the last is base64url JSON naming appId,
     * roomName and userId. Any failure gives code 10001.
     */
    RtcResult parseToken(String joinToken) {
        // A null token gives no parts and so the 10001 result.
        String[] parts = joinToken == null ? new String[0] : joinToken.split(":");
        // A wrong part count and a null decode both end in the same 10001 error.
        String json = parts.length == 3 ? IdGenerator.decode(parts[2]) : null;
        if (json == null) {
            Logger.error(TAG, "parseToken error: malformed room token");
            return new RtcResult(10001, "invalid room token");
        }
        try {
            JSONObject payload = new JSONObject(json);
            // optString gives an empty string for a missing key, and the check below turns that
            // into 10001.
            appId = payload.optString("appId");
            roomName = payload.optString("roomName");
            userId = payload.optString("userId");
        } catch (JSONException e) {
            Logger.error(TAG, "parseToken error: " + e.getMessage());
            return new RtcResult(10001, "invalid room token");
        }
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(roomName) || TextUtils.isEmpty(userId)) {
            return new RtcResult(10001, "room token lacks appId, roomName or userId");
        }
        return new RtcResult(0, "");
    }

    /**
     * Asks the API host for room access. The reply body is the access info and its accessToken
     * the signalling token; a refusal (a non-200 status) gives code 10001.
     */
    RtcResult queryRoomAccess(String joinToken) {
        // Builds the URL from the fields parseToken sets, so parseToken must succeed first.
        String url = ApiHostResolver.getApiHost(appContext) + "/v3/apps/" + appId + "/rooms/" + roomName
                + "/auth?user=" + userId + "&token=" + joinToken;
        HttpConnection connection = new HttpConnection("GET", url, null);
        String response = connection.send(false);
        try {
            if (response == null) {
                // Error code 20107 maps to 10001; any other error code passes through unchanged.
                int code = connection.getErrorCode() == 20107 ? 10001 : connection.getErrorCode();
                return new RtcResult(code, connection.getErrorMessage());
            }
            JSONObject info = new JSONObject(response);
            // A reply without accessToken leaves the earlier access info and roomToken untouched.
            if (TextUtils.isEmpty(info.optString("accessToken"))) {
                return new RtcResult(10001, "room access without accessToken");
            }
            accessInfo = info;
            roomToken = info.optString("accessToken");
            return new RtcResult(0, "");
        } catch (JSONException e) {
            Logger.error(TAG, "queryRoomAccess error: " + e.getMessage());
            return new RtcResult(10001, "invalid room access reply");
        }
    }
}
