package com.qiniu.droid.rtc.model;

import android.os.Handler;

/**
 * A GL texture handed in with a custom video frame; handler runs on the thread that owns its GL
 * context.
 */
public class QNTexture {
    /**
     * OES is an external-image texture target; RGB is an ordinary 2D texture.
     */
    public enum TextureType {
        OES,
        RGB
    }

    public TextureType type;
    public int id;
    public float[] transformMatrix;
    public Handler handler;
}
