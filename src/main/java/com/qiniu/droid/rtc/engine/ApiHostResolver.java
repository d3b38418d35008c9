package com.qiniu.droid.rtc.engine;

import android.content.Context;

/**
 * The API host (scheme, host and port, e.g. "http://127.0.0.1:8080") is a setting; none is set by
 * default.
 */
public class ApiHostResolver {
    /**
     * volatile so a host set on one thread is seen by readers on others.
     */
    private static volatile String apiHost;

    public static void setApiHost(String host) {
        apiHost = host;
    }

    public static String getApiHost(Context context) {
        return apiHost;
    }
}
