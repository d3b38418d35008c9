/*
 * Validates and sends media relay start, update and stop requests over the signal service, and
 * passes relay state notifications on to a listener. The constructor subscribes this object to
 * ON_MEDIA_RELAY_STATE, and onNotify hands each parsed room status to the RelayStateListener.
 * Start and update share doRelay. It checks connection state, client mode and role, and parses the
 * configured destinations. Then, on the given Handler, it fetches a relay access token for each
 * destination over HTTP before sending the signal request. Stop repeats the same checks and sends
 * its request directly. Each outcome reaches the caller's QNMediaRelayResultCallback as a map of
 * room keys to relay states, or as an error code and message.
 */
package com.qiniu.droid.rtc.track2.relay;

import android.content.Context;
import android.os.Handler;

import com.qiniu.droid.rtc.qos.EventReporter;
import com.qiniu.droid.rtc.http.HttpConnection;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.engine.ApiHostResolver;
import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.QNClientMode;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.signal.SignalCallback;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalService;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.signaling.relay.RelayRoomInfo;
import com.qiniu.droid.rtc.signaling.relay.RelayRoomStatus;
import com.qiniu.droid.rtc.signaling.relay.RelayStatusInfo;
import com.qiniu.droid.rtc.signaling.relay.RelayStatusResponse;
import com.qiniu.droid.rtc.signaling.relay.RelayStatusResult;
import com.qiniu.droid.rtc.signaling.relay.StartRelayRequest;
import com.qiniu.droid.rtc.signaling.relay.StopRelayRequest;
import com.qiniu.droid.rtc.signaling.relay.UpdateRelayRequest;
import com.qiniu.droid.rtc.track2.ClientRoleState;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRelay implements SignalListener {
    /**
     * Held weakly so this object does not keep the Context alive; doRelay reports 21005 when it
     * has been cleared.
     */
    private final WeakReference<Context> contextRef;
    private final SignalService signalService;
    private final RelayStateListener listener;

    public MediaRelay(Context context, SignalService signalService, RelayStateListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.signalService = signalService;
        this.listener = listener;
        // Registers for ON_MEDIA_RELAY_STATE alone; onNotify still checks the type before parsing.
        Set<SignalType> types = new HashSet<>();
        types.add(SignalType.ON_MEDIA_RELAY_STATE);
        this.signalService.addListener(types, this);
    }

    /**
     * The lock covers only the checks and the handler post in doRelay; the token fetches and the
     * signal request run later on the handler's thread, outside this lock.
     */
    public synchronized void startRelay(QNMediaRelayConfiguration configuration, ClientRoleState roleState,
                                        QNConnectionState connectionState, Handler handler,
                                        QNMediaRelayResultCallback callback) {
        doRelay(true, configuration, roleState, connectionState, handler, callback);
    }

    /**
     * Sends an update request built from the configuration; the stop request itself is sent by
     * stopRelay.
     */
    public synchronized void updateRelay(QNMediaRelayConfiguration configuration, ClientRoleState roleState,
                                         QNConnectionState connectionState, Handler handler,
                                         QNMediaRelayResultCallback callback) {
        doRelay(false, configuration, roleState, connectionState, handler, callback);
    }

    /**
     * Applies the same three checks as doRelay in the same order, but takes no configuration or
     * handler: the stop request is built without arguments and sent from the calling thread.
     */
    public synchronized void stopRelay(ClientRoleState roleState,
                                       QNConnectionState connectionState,
                                       QNMediaRelayResultCallback callback) {
        // Only CONNECTED and RECONNECTED pass. The checks run in order and stop at the first
        // failure, so a disconnected client in RTC mode gets 21002 alone, never 24001.
        if (connectionState != QNConnectionState.CONNECTED && connectionState != QNConnectionState.RECONNECTED) {
            String errorMsg = "MediaRelay called with error room state: " + connectionState;
            callback.onError(21002, errorMsg);
            Logger.error("RTCMediaRelay", errorMsg);
            return;
        }

        // RTC mode is rejected even for a broadcaster; any other mode goes on to the role check.
        if (roleState.mode == QNClientMode.RTC) {
            String errorMsg = "MediaRelay called with error client mode: " + roleState.mode;
            callback.onError(24001, errorMsg);
            Logger.error("RTCMediaRelay", errorMsg);
            return;
        }

        if (roleState.role != QNClientRole.BROADCASTER) {
            String errorMsg = "MediaRelay called with error client role: " + roleState.role;
            callback.onError(24002, errorMsg);
            Logger.error("RTCMediaRelay", errorMsg);
            return;
        }

        // Reported before the request is sent, so the stop event is recorded whether or not the
        // stop then succeeds.
        EventReporter.getInstance().reportStopMediaRelay();

        StopRelayRequest request = new StopRelayRequest();
        signalService.sendRequest(StopRelayRequest.TYPE, request.toJson(), new SignalCallback() {
            @Override
            public void onResponse(SignalType type, RtcResult result, JSONObject response) {
                // A response can still carry a failing result; that reaches the callback in the
                // same form as a transport failure.
                if (result.isSuccess()) {
                    RelayStatusResult stopRelayResult = new RelayStatusResult(response);
                    if (callback != null) {
                        // Maps each statuses key to that room's relay state.
                        Map<String, QNMediaRelayState> relayResultMap = new HashMap<>();
                        // Only the state of each RelayRoomInfo is passed on; an empty statuses map
                        // yields an empty result map.
                        for (Map.Entry<String, RelayRoomInfo> entry : stopRelayResult.statuses.entrySet()) {
                            relayResultMap.put(entry.getKey(), entry.getValue().state);
                        }
                        callback.onResult(relayResultMap);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(result.getCode(), result.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(SignalType type, RtcResult result, JSONObject response) {
                if (callback != null) {
                    callback.onError(result.getCode(), result.getMessage());
                }
            }
        });
    }

    @Override
    public void onNotify(SignalType type, JSONObject notify) {
        if (type == SignalType.ON_MEDIA_RELAY_STATE) {
            RelayRoomStatus relayRoomStatusNotify = new RelayRoomStatus(notify);
            // A notification without a parsed status is logged and dropped, so the listener never
            // receives a null room status.
            if (relayRoomStatusNotify.status == null) {
                Logger.debug("RTCMediaRelay", "MediaRelay notify has no roomName");
                return;
            }
            if (this.listener != null) {
                this.listener.onRelayStateChanged(relayRoomStatusNotify.status.roomName, relayRoomStatusNotify.status.state);
            }
        }
    }

    /**
     * The start flag picks the branch at three points: which event is reported, which request type
     * is sent, and which class parses the reply.
     */
    private void doRelay(boolean start, QNMediaRelayConfiguration configuration,
                         ClientRoleState roleState,
                         QNConnectionState connectionState, Handler handler,
                         QNMediaRelayResultCallback callback) {
        if (connectionState != QNConnectionState.CONNECTED && connectionState != QNConnectionState.RECONNECTED) {
            String errorMsg = "MediaRelay called with error room state: " + connectionState;
            callback.onError(21002, errorMsg);
            Logger.error("RTCMediaRelay", errorMsg);
            return;
        }

        if (roleState.mode == QNClientMode.RTC) {
            String errorMsg = "MediaRelay called with error client mode: " + roleState.mode;
            callback.onError(24001, errorMsg);
            Logger.error("RTCMediaRelay", errorMsg);
            return;
        }

        if (roleState.role != QNClientRole.BROADCASTER) {
            String errorMsg = "MediaRelay called with error client role: " + roleState.role;
            callback.onError(24002, errorMsg);
            Logger.error("RTCMediaRelay", errorMsg);
            return;
        }

        // Parsing happens before the handler post. A configuration with no destinations, or with
        // any invalid one, yields null here and fails on the caller's thread.
        final Map<String, RelayDestination> destinations = RelayDestination.RelayDestinationParser.parseDestinations(configuration);
        // Reported before the null check below, so rejected configurations are reported too, with
        // destinations null.
        if (start) {
            EventReporter.getInstance().reportStartMediaRelay(configuration, destinations);
        } else {
            EventReporter.getInstance().reportUpdateMediaRelay(configuration, destinations);
        }
        if (destinations == null) {
            String errorMsg = "MediaRelay called with invalid token";
            callback.onError(24000, errorMsg);
            return;
        }
        final Context context = this.contextRef.get();
        if (context == null) {
            String errorMsg = "MediaRelay called with internal error";
            callback.onError(21005, errorMsg);
            return;
        }

        // The token fetches make HTTP calls, so the rest runs on the handler's thread instead of
        // the caller's. The callback is invoked later, from the signal service's response.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // fetch a relay access token for every destination before sending the signal request
                for (RelayDestination destination : destinations.values()) {
                    // Each fetch is timed and reported with both tokens. A failed fetch is only
                    // logged: the loop moves to the next destination and the request below is
                    // still sent.
                    long requestRelayTokenStartTime = System.currentTimeMillis();
                    RtcResult result = requestRelayToken(context, destination);
                    EventReporter.getInstance().reportMcuRelayAuth(requestRelayTokenStartTime, result, destination.token, destination.relayAccessToken);
                    if (!result.isSuccess()) {
                        Logger.error("RTCMediaRelay", "startMediaRelay: " + result.getMessage());
                    }
                }
                SignalCallback signalCallback = new SignalCallback() {
                    @Override
                    public void onResponse(SignalType type, RtcResult result, JSONObject response) {
                        if (result.isSuccess()) {
                            Map<String, RelayRoomInfo> statuses;
                            // Start and update replies are parsed by different classes before the
                            // shared conversion into a room-to-state map.
                            if (start) {
                                RelayStatusResponse relayStatusResponse = new RelayStatusResponse(response);
                                statuses = relayStatusResponse.statuses;
                            } else {
                                RelayStatusInfo relayStatusInfo = new RelayStatusInfo(response);
                                statuses = relayStatusInfo.statuses;
                            }
                            if (callback != null) {
                                Map<String, QNMediaRelayState> relayResultMap = new HashMap<>();
                                for (Map.Entry<String, RelayRoomInfo> entry : statuses.entrySet()) {
                                    relayResultMap.put(entry.getKey(), entry.getValue().state);
                                }
                                callback.onResult(relayResultMap);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(result.getCode(), result.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(SignalType type, RtcResult result, JSONObject response) {
                        if (callback != null) {
                            callback.onError(result.getCode(), result.getMessage());
                        }
                    }
                };

                if (start) {
                    // The request is built from the same destination objects that the loop above
                    // updated with relay access tokens.
                    StartRelayRequest request = new StartRelayRequest(destinations);
                    signalService.sendRequest(StartRelayRequest.TYPE, request.toJson(), signalCallback);
                } else {
                    UpdateRelayRequest updateRelayRequest = new UpdateRelayRequest(destinations);
                    signalService.sendRequest(UpdateRelayRequest.TYPE, updateRelayRequest.toJson(), signalCallback);
                }
            }
        }
        );
    }

    // requests the relay access token of a destination room and stores it on the destination
    private RtcResult requestRelayToken(Context context, RelayDestination destination) {
        // Example: appId A, room R, user U and token T give apiHost followed by
        // /v3/apps/A/rooms/R/relay/token?user=U&token=T.
        String apiHost = ApiHostResolver.getApiHost(context);
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(apiHost);
        urlBuilder.append("/v3/apps/");
        urlBuilder.append(destination.appId);
        urlBuilder.append("/rooms/");
        urlBuilder.append(destination.roomName);
        urlBuilder.append("/relay/token");
        urlBuilder.append("?user=");
        urlBuilder.append(destination.userId);
        urlBuilder.append("&token=");
        urlBuilder.append(destination.token);
        String url = urlBuilder.toString();

        HttpConnection connection = new HttpConnection("GET", url, null);
        String responseString = connection.send(false);
        // A null response means the request failed. The connection's error message is returned
        // with code 24000, and relayAccessToken is left unchanged.
        if (responseString == null) {
            return new RtcResult(24000, connection.getErrorMessage());
        }

        try {
            JSONObject responseObj = new JSONObject(responseString);
            // optString gives an empty string when relayToken is absent, and that still counts as
            // success with code 0.
            destination.relayAccessToken = responseObj.optString("relayToken");
            return new RtcResult(0, null);
        } catch (JSONException e) {
            String errorMsg = "getRelayAccessToken error: " + e.getMessage();
            return new RtcResult(24000, errorMsg);
        }
    }
}
