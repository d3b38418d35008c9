/*
 * Base for audio and video track sources. It holds the log tag, context and PeerConnectionFactory
 * that subclasses use to build sources and tracks, and each subclass reports its source type,
 * creates tracks and frees its resources.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNSourceType;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

public abstract class TrackSource {
    String logTag;
    Context context;
    PeerConnectionFactory factory;

    TrackSource(String logTag, Context context,
                PeerConnectionFactory factory) {
        this.logTag = logTag;
        this.context = context;
        this.factory = factory;
    }

    public abstract QNSourceType getSourceType();

    public abstract MediaStreamTrack createMediaStreamTrack(String id);

    public abstract void dispose(TrackSourceOwner owner);

    public enum TrackSourceOwner {
        ENGINE,
        PRODUCER
    }
}
