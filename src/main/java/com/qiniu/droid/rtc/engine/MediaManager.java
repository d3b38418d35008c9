/*
 * Keeps every source it creates in a list, so release can dispose all of them with the ENGINE
 * owner and then forget them. Audio sources share the engine's audio renderer. Video sources are
 * chosen by source type: camera and screen types get dedicated sources, and every other type gets
 * an imported video source. All video sources share one factory and GL context.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;

import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.renderer.audio.AudioRenderer;
import com.qiniu.droid.rtc.source.AudioTrackSource;
import com.qiniu.droid.rtc.source.CameraVideoTrackSource;
import com.qiniu.droid.rtc.source.ImportedVideoTrackSource;
import com.qiniu.droid.rtc.source.ScreenVideoTrackSource;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.source.VideoCaptureSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

/**
 * Creates the track sources on the engine's factory, GL context and audio device, and disposes
 * them all when the engine is released.
 */
public class MediaManager {
    private final Context context;
    private final EglBase.Context eglContext;
    private final PeerConnectionFactory factory;
    private final AudioRenderer audioRenderer;
    /**
     * Copy-on-write, so release iterates over a snapshot while other threads may still add
     * sources.
     */
    private final List<TrackSource> sources = new CopyOnWriteArrayList<>();

    public MediaManager(Context context, EglBase.Context eglContext, PeerConnectionFactory factory,
                        AudioRenderer audioRenderer, QNRTCSetting setting, ErrorHandler errorHandler) {
        this.context = context;
        this.eglContext = eglContext;
        this.factory = factory;
        this.audioRenderer = audioRenderer;
    }

    public AudioTrackSource createAudioSource(QNSourceType sourceType) {
        return add(new AudioTrackSource(context, factory, audioRenderer, sourceType));
    }

    public VideoCaptureSource createVideoSource(QNSourceType sourceType, QNCameraFacing cameraFacing) {
        // A null sourceType makes the switch throw NullPointerException.
        switch (sourceType) {
            case VIDEO_CAMERA:
                // The facing is passed on as given, and the camera capturer turns null into front.
                return add(new CameraVideoTrackSource(context, factory, eglContext, cameraFacing));
            case VIDEO_SCREEN:
                return add(new ScreenVideoTrackSource(context, factory, eglContext));
            default:
                // Any type other than camera or screen gets an imported video source.
                return add(new ImportedVideoTrackSource(context, factory, eglContext));
        }
    }

    /**
     * Returns its argument with its own type, so callers keep the concrete source class.
     */
    private <T extends TrackSource> T add(T source) {
        sources.add(source);
        return source;
    }

    public void release() {
        for (TrackSource source : sources) {
            // Each source is disposed with ENGINE as the owner, while LocalTrackBase.destroy
            // disposes with PRODUCER.
            source.dispose(TrackSource.TrackSourceOwner.ENGINE);
        }
        // Clearing makes a second release do nothing, and sources created afterwards are tracked
        // anew.
        sources.clear();
    }
}
