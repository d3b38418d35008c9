package com.qiniu.droid.rtc.media;

public class VideoSourceFormat {
    public int width;
    public int height;
    public int fps;

    public VideoSourceFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    @Override
    public String toString() {
        return width + "x" + height + "@" + fps;
    }
}
