package com.qiniu.droid.rtc.http;

import android.content.Context;

public class HttpConfig {
    private static final HttpConfig instance = new HttpConfig();

    private Context context;

    public static HttpConfig getInstance() {
        return instance;
    }

    public synchronized void init(Context context) {
        this.context = context;
    }

    public synchronized void release() {
        context = null;
    }
}
