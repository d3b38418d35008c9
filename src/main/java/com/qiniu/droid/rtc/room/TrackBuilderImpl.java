/*
 * Collects track settings through chained setters and turns them into a local track. Each build
 * method asks the media manager for a source of the chosen type, configures it and hands it to the
 * room. If the room returns no track, the source is disposed and null is returned. Video sources
 * start capturing before the room's track is made. With multiple profiles enabled the track gets
 * three layers.
 */
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.QNAudioQuality;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoCaptureConfig;
import com.qiniu.droid.rtc.QNVideoCaptureConfigPreset;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.engine.MediaManager;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.internal.TrackBuilder;
import com.qiniu.droid.rtc.media.VideoSourceFormat;
import com.qiniu.droid.rtc.model.TrackLayer;
import com.qiniu.droid.rtc.source.AudioTrackSource;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.source.VideoCaptureSource;
import com.qiniu.droid.rtc.track.LocalTrackImpl;
import com.qiniu.droid.rtc.track2.ProfiledTrack;
import com.qiniu.droid.rtc.track2.RTCRoom;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a local track: source from the media manager, capture started for video, then the
 * room's track on it. Video tracks with multiple profiles get a HIGH, MEDIUM and LOW layer.
 */
public class TrackBuilderImpl implements TrackBuilder {
    private final RtcEngine engine;
    private final MediaManager mediaManager;
    private final RTCRoom room;
    /**
     * Has no default; it picks which source the media manager creates, and so which track class
     * the build methods can cast to.
     */
    private QNSourceType sourceType;
    private QNAudioQuality audioQuality;
    /**
     * Defaults when unset: communication mode on, the front camera and the 640x480 capture preset.
     */
    private boolean communicationMode = true;
    private String tag;
    private QNCameraFacing cameraFacing = QNCameraFacing.FRONT;
    private QNVideoCaptureConfig captureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;
    /**
     * Null means no encoder config: every source then captures at captureConfig and the camera
     * gets no output format.
     */
    private QNVideoEncoderConfig encoderConfig;
    private boolean multiProfileEnabled;

    public TrackBuilderImpl(RtcEngine engine, QNRTCSetting setting, MediaManager mediaManager, RTCRoom room) {
        this.engine = engine;
        this.mediaManager = mediaManager;
        this.room = room;
    }

    @Override
    public TrackBuilder setSourceType(QNSourceType sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    @Override
    public TrackBuilder setAudioQuality(QNAudioQuality audioQuality) {
        this.audioQuality = audioQuality;
        return this;
    }

    @Override
    public TrackBuilder setCommunicationMode(boolean communicationMode) {
        this.communicationMode = communicationMode;
        return this;
    }

    @Override
    public TrackBuilder setLocalTrack(boolean localTrack) {
        return this;
    }

    @Override
    public TrackBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public TrackBuilder setExternalSource(boolean externalSource) {
        return this;
    }

    @Override
    public TrackBuilder setCameraFacing(QNCameraFacing cameraFacing) {
        this.cameraFacing = cameraFacing;
        return this;
    }

    @Override
    public TrackBuilder setVideoCaptureConfig(QNVideoCaptureConfig captureConfig) {
        this.captureConfig = captureConfig;
        return this;
    }

    @Override
    public TrackBuilder setVideoEncoderConfig(QNVideoEncoderConfig encoderConfig) {
        this.encoderConfig = encoderConfig;
        return this;
    }

    @Override
    public TrackBuilder setMultiProfileEnabled(boolean multiProfileEnabled) {
        this.multiProfileEnabled = multiProfileEnabled;
        return this;
    }

    public QNMicrophoneAudioTrack buildMicrophoneTrack() {
        // The cast needs the source type to produce this track class. A mismatch throws
        // ClassCastException, while a null track passes through as null.
        return (QNMicrophoneAudioTrack) buildAudioTrack();
    }

    public QNCustomAudioTrack buildCustomAudioTrack() {
        return (QNCustomAudioTrack) buildAudioTrack();
    }

    public QNCameraVideoTrack buildCameraTrack() {
        // Camera, screen and custom video tracks share buildVideoTrack and differ only in the
        // cast.
        return (QNCameraVideoTrack) buildVideoTrack();
    }

    public QNScreenVideoTrack buildScreenTrack() {
        return (QNScreenVideoTrack) buildVideoTrack();
    }

    public QNCustomVideoTrack buildCustomVideoTrack() {
        return (QNCustomVideoTrack) buildVideoTrack();
    }

    private LocalTrackImpl buildAudioTrack() {
        AudioTrackSource source = mediaManager.createAudioSource(sourceType);
        // Quality is applied only when set; otherwise the source keeps its own.
        if (audioQuality != null) {
            source.setQuality(audioQuality);
        }
        // Communication mode is always passed on, true unless changed.
        source.setCommunicationMode(communicationMode);
        return buildTrack(source);
    }

    /**
     * The camera captures at its capture config and sends at its encoder config; screen and
     * custom sources capture at the encoder config, or the default capture config without one.
     */
    private LocalTrackImpl buildVideoTrack() {
        VideoCaptureSource source = mediaManager.createVideoSource(sourceType, cameraFacing);
        // A screen source with a 1280x720 encoder config at 15 fps captures at exactly that. A
        // camera with the same config captures at its capture config and gets 1280x720 at 15 fps
        // as its output format below.
        if (sourceType != QNSourceType.VIDEO_CAMERA && encoderConfig != null) {
            source.startCapture(encoderConfig.getWidth(), encoderConfig.getHeight(), encoderConfig.getFrameRate());
        } else {
            source.startCapture(captureConfig.getWidth(), captureConfig.getHeight(), captureConfig.getFrameRate());
        }
        if (sourceType == QNSourceType.VIDEO_CAMERA && encoderConfig != null) {
            VideoSourceFormat format = new VideoSourceFormat();
            format.width = encoderConfig.getWidth();
            format.height = encoderConfig.getHeight();
            format.fps = encoderConfig.getFrameRate();
            source.setOutputFormat(format);
        }
        LocalTrackImpl track = buildTrack(source);
        // Layers are set only on a track that was built; a null track skips them.
        if (track != null && multiProfileEnabled) {
            List<TrackLayer> layers = new ArrayList<>();
            layers.add(new ProfiledTrack(QNTrackProfile.HIGH));
            layers.add(new ProfiledTrack(QNTrackProfile.MEDIUM));
            layers.add(new ProfiledTrack(QNTrackProfile.LOW));
            track.setLayers(layers);
        }
        return track;
    }

    private LocalTrackImpl buildTrack(TrackSource source) {
        // The room makes the track from the source; null means it did not.
        LocalTrackImpl track = room.createLocalTrack(source, engine);
        if (track == null) {
            // The refused source is disposed on behalf of the engine before null is returned.
            source.dispose(TrackSource.TrackSourceOwner.ENGINE);
            return null;
        }
        // The tag is set on every built track, null included.
        track.setTag(tag);
        return track;
    }
}
