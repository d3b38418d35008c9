/*
 * Declares a signalling client's contract: connect with an access token, disconnect, connection
 * and reconnect control, listener registration by signal type, and two ways to send a message.
 */
package com.qiniu.droid.rtc.signal;

import java.util.Set;

import org.json.JSONObject;

public interface SignalService {

    void connect(String accessToken);

    void disconnect();

    boolean isConnected();

    void setReconnect(boolean enable);

    void addListener(Set<SignalType> types, SignalListener listener);

    void removeListener(SignalListener listener);

    /**
     * Requests expect a matching reply by rpcid; send expects none.
     */
    void sendRequest(SignalType type, JSONObject msg, SignalCallback callback);

    void send(SignalType type, JSONObject msg);
}
