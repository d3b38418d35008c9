/*
 * Where a local track's media comes from: microphone, external audio, camera, screen or external
 * video.
 */
package com.qiniu.droid.rtc;

public enum QNSourceType {
    AUDIO_MICROPHONE,
    AUDIO_EXTERNAL,
    VIDEO_CAMERA,
    VIDEO_SCREEN,
    VIDEO_EXTERNAL
}
