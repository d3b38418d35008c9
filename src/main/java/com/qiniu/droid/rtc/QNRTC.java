/*
 * Static entry point: init stores the event listener and puts a new RtcEngine into DnsProvider,
 * createClient builds clients on that engine, and deinit destroys it. Each client created later
 * receives the listener stored by the latest init.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.engine.DnsProvider;
import com.qiniu.droid.rtc.engine.RtcEngine;

public class QNRTC {
    private static QNRTCEventListener sRTCEventListener;

    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener listener) {
        sRTCEventListener = listener;
        DnsProvider.set(new RtcEngine(context, setting, null));
    }

    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        // A null config is replaced by a default QNRTCClientConfig.
        QNRTCClient client = new QNRTCClient(DnsProvider.get(), config == null ? new QNRTCClientConfig() : config, listener);
        client.setRTCEventListener(sRTCEventListener);
        return client;
    }

    public static RtcEngine getEngine() {
        return DnsProvider.get();
    }

    public static void deinit() {
        RtcEngine engine = DnsProvider.get();
        // When DnsProvider holds no engine this does nothing; otherwise the engine is destroyed
        // and the slot cleared.
        if (engine != null) {
            engine.destroy();
            DnsProvider.set(null);
        }
    }
}
