package com.qiniu.droid.rtc.http;

import com.qiniu.droid.rtc.renderer.audio.AudioFileReader;

import java.io.IOException;

public class MediaUtils {
    private static final String TAG = "MediaUtils";

    /**
     * The duration of a media file in milliseconds, or 0 when it can't be read.
     */
    public static long getMediaDuration(String path) {
        try (AudioFileReader reader = new AudioFileReader(path)) {
            // Microseconds are truncated to milliseconds: 1,999,999 us gives 1999 ms.
            return reader.getDurationUs() / 1000;
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "can't read duration of " + path + ": " + e.getMessage());
            return 0;
        }
    }
}
