/*
 * Holds process-wide statics: one DnsManager made at class load and the current RtcEngine, which
 * set replaces. The audio processor getter returns null while no engine is set.
 */
package com.qiniu.droid.rtc.engine;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.renderer.audio.AudioProcessor;

public class DnsProvider {

    private static final DnsManager dnsManager = new DnsManager();
    private static volatile RtcEngine engine;

    public static void set(RtcEngine rtcEngine) {
        engine = rtcEngine;
    }

    public static RtcEngine get() {
        return engine;
    }

    public static AudioProcessor getAudioMixingManager() {
        // Read once into a local, so a concurrent set cannot null it between the check and the
        // call.
        RtcEngine current = engine;
        return current == null ? null : current.getAudioProcessor();
    }

    public static DnsManager getDnsManager() {
        return dnsManager;
    }
}
