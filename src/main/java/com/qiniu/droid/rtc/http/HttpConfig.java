/*
 * Eagerly created process-wide singleton whose init and release bodies are empty.
 */
package com.qiniu.droid.rtc.http;

import android.content.Context;

public class HttpConfig {
    private static final HttpConfig instance = new HttpConfig();

    public static HttpConfig getInstance() {
        return instance;
    }

    public void init(Context context) {
    }

    public void release() {
    }
}
