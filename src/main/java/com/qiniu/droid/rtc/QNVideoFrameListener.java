package com.qiniu.droid.rtc;

/**
 * Receives frames either as NV21 bytes or as a texture with its transform matrix.
 */
public interface QNVideoFrameListener {
    /**
     * The data array may be reused for the next frame; copy it to keep it.
     */
    void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int width, int height, int rotation,
                             long timestampNs);

    int onTextureFrameAvailable(int textureId, QNVideoFrameType type, int width, int height, int rotation,
                                long timestampNs, float[] transformMatrix);
}
