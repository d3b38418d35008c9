/*
 * Wraps a WebRTC audio source as a track source and forwards audio controls to an optional
 * AudioRenderer. createMediaStreamTrack builds one AudioSource from the factory on first use. It
 * starts the renderer's recording only for microphone sources, then returns a new track bound to
 * that source. dispose releases the renderer, unregisters the frame listener and disposes the
 * source, so a later createMediaStreamTrack builds a fresh source.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioQuality;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.renderer.audio.AudioRenderer;

import org.webrtc.AudioSource;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

public class AudioTrackSource extends TrackSource {

    private AudioSource audioSource;
    /**
     * May be null; the control setters then have no effect.
     */
    AudioRenderer audioRenderer;
    QNSourceType sourceType;
    private QNAudioFrameListener audioFrameListener;

    public AudioTrackSource(Context context, PeerConnectionFactory factory,
                                       AudioRenderer audioRenderer, QNSourceType sourceType) {
        super("RTCAudioTrackSource", context, factory);
        this.audioRenderer = audioRenderer;
        this.sourceType = sourceType;
    }

    public void setEnabled(boolean enable) {
        if (audioRenderer != null) {
            audioRenderer.setEnabled(enable);
        }
    }

    public void setQuality(QNAudioQuality quality) {
        if (audioRenderer != null) {
            // Only the quality's sample rate and channel count reach the renderer.
            audioRenderer.setAudioFormat(quality.getSampleRate(), quality.getChannelCount());
        }
    }

    public void setCommunicationMode(boolean communicationMode) {
        if (audioRenderer != null) {
            audioRenderer.setCommunicationMode(communicationMode);
        }
    }

    public void setMuted(boolean muted) {
        if (audioRenderer != null) {
            audioRenderer.setMuted(muted);
        }
    }

    /**
     * Keeps at most one listener registered from this source: a new listener replaces the previous
     * one, and null unregisters the current one.
     */
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        if (listener == null) {
            audioRenderer.removeAudioFrameListener(audioFrameListener);
            audioFrameListener = null;
        } else {
            if (audioFrameListener != null) {
                audioRenderer.removeAudioFrameListener(audioFrameListener);
            }
            audioFrameListener = listener;
            audioRenderer.addAudioFrameListener(audioFrameListener);
        }
    }

    @Override
    public QNSourceType getSourceType() {
        return sourceType;
    }

    @Override
    public MediaStreamTrack createMediaStreamTrack(String id) {
        Logger.info(logTag, "createMediaStreamTrack()");
        // The source is created once and reused by every later track until dispose clears it.
        if (audioSource == null) {
            audioSource = factory.createAudioSource(new MediaConstraints());
        }

        if (audioSource == null) {
            Logger.warn(logTag, "fail to create audio track. audio source null!!");
            return null;
        }
        // Recording starts only for microphone sources; other source types get a track without
        // starting it.
        if (sourceType == QNSourceType.AUDIO_MICROPHONE && audioRenderer != null) {
            audioRenderer.startRecording();
        }
        return factory.createAudioTrack(id, audioSource);
    }

    @Override
    public void dispose(TrackSourceOwner owner) {
        // The owner is only logged; disposal is the same for each owner.
        Logger.info(logTag, "dispose : " + owner.name());
        if (audioRenderer != null) {
            audioRenderer.release();
            if (audioFrameListener != null) {
                audioRenderer.removeAudioFrameListener(audioFrameListener);
                audioFrameListener = null;
            }
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
    }
}
