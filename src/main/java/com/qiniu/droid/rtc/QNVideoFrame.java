package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNTexture;

/**
 * A frame pushed into a custom video track: either NV21 data in buffer or a texture.
 */
public class QNVideoFrame {
    /**
     * Plain holder with public fields; the caller fills them in before pushing the frame.
     */
    public byte[] buffer;
    public QNTexture texture;
    public long timestampNs;
    public int width;
    public int height;
    public int rotation;
}
