/*
 * Mutable video size and frame rate, printed as width x height @ fps, for example 1280x720@30.
 */
package com.qiniu.droid.rtc.media;

public class VideoSourceFormat {
    public int width;
    public int height;
    public int fps;

    @Override
    public String toString() {
        return width + "x" + height + "@" + fps;
    }
}
