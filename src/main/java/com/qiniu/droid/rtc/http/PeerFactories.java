/*
 * Lazily creates one process-wide PeerConnectionFactory under the class lock and caches it;
 * release disposes it. Later create calls return the cached factory and ignore their arguments. A
 * different audio device module or setting therefore takes effect only after release.
 */
package com.qiniu.droid.rtc.http;

import android.content.Context;

import com.qiniu.droid.rtc.QNRTCSetting;

import org.webrtc.EglBase;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.AudioDeviceModule;

public class PeerFactories {
    private static final String TAG = "PeerFactories";

    private static PeerConnectionFactory factory;

    public static synchronized PeerConnectionFactory create(Context context, Loggable loggable,
                                                            AudioDeviceModule audioDeviceModule,
                                                            EglBase.Context eglContext, QNRTCSetting setting) {
        if (factory == null) {
            // Set before construction, so the new factory is built with these trials.
            PeerConnectionFactory.initializeFieldTrials(FieldTrialConfig.getFieldTrials());
            factory = new PeerConnectionFactory(audioDeviceModule);
            loggable.onLogMessage("PeerConnectionFactory created, setting: " + setting.toJsonObjectForSetting(),
                    Logging.Severity.LS_INFO, TAG);
        }
        return factory;
    }

    public static synchronized void release() {
        if (factory != null) {
            factory.dispose();
            // Cleared so the next create builds a new factory instead of returning the disposed
            // one.
            factory = null;
        }
    }
}
