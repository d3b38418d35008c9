/*
 * Fluent builder for a track's options, where each setter returns a TrackBuilder so calls can
 * chain. The options cover source, audio quality, communication mode, local or remote, tag,
 * external source, camera facing, capture and encoder configuration, and multiple profiles. The
 * interface fixes no defaults and no order between setters.
 */
package com.qiniu.droid.rtc.internal;

import com.qiniu.droid.rtc.QNAudioQuality;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNVideoCaptureConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;

public interface TrackBuilder {
    TrackBuilder setSourceType(QNSourceType sourceType);

    TrackBuilder setAudioQuality(QNAudioQuality audioQuality);

    TrackBuilder setCommunicationMode(boolean communicationMode);

    TrackBuilder setLocalTrack(boolean localTrack);

    TrackBuilder setTag(String tag);

    TrackBuilder setExternalSource(boolean externalSource);

    TrackBuilder setCameraFacing(QNCameraFacing cameraFacing);

    TrackBuilder setVideoCaptureConfig(QNVideoCaptureConfig captureConfig);

    TrackBuilder setVideoEncoderConfig(QNVideoEncoderConfig encoderConfig);

    TrackBuilder setMultiProfileEnabled(boolean multiProfileEnabled);
}
