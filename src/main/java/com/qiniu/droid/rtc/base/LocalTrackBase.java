/*
 * Wraps a WebRTC media track and the source feeding it as a local track. The track kind comes from
 * the media track's class. The base track's mute state is kept in step with the media track's
 * enabled flag.
 */
package com.qiniu.droid.rtc.base;

import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.track2.TrackImpl;

import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;

/**
 * A track this client captures from its source. Muting disables the media track; destroying it
 * disposes the media track and the source.
 */
public abstract class LocalTrackBase extends TrackImpl implements QNLocalTrack {
    private final MediaStreamTrack mediaTrack;
    private final TrackSource trackSource;

    public LocalTrackBase(String trackId, MediaStreamTrack mediaTrack, TrackSource trackSource) {
        this.mediaTrack = mediaTrack;
        this.trackSource = trackSource;
        setTrackID(trackId);
        // Any media track that is not an AudioTrack counts as video.
        kind = mediaTrack instanceof AudioTrack ? QNTrackKind.AUDIO : QNTrackKind.VIDEO;
    }

    public MediaStreamTrack getMediaTrack() {
        return mediaTrack;
    }

    public TrackSource getTrackSource() {
        return trackSource;
    }

    /**
     * Reads the media track's flag, so it reflects the last setMuted call made on this object.
     */
    public boolean isMutedLocally() {
        return !mediaTrack.enabled();
    }

    @Override
    public void setMuted(boolean muted) {
        // The base state is updated before the media track is enabled or disabled.
        super.setMuted(muted);
        mediaTrack.setEnabled(!muted);
    }

    @Override
    public void destroy() {
        super.destroy();
        mediaTrack.dispose();
        // The source is released under the PRODUCER role, while MediaManager.release calls dispose
        // on the same sources with ENGINE.
        trackSource.dispose(TrackSource.TrackSourceOwner.PRODUCER);
    }
}
