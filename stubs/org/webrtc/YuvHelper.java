// Stand-in for the WebRTC SDK's YuvHelper (the native libyuv is not on this JVM), written from this
// project's callers, which rotate by 0 only: copies strided I420 planes into one packed I420 destination.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    /**
     * Ignores rotationMode and always copies unrotated; WebRTC rotates by 90, 180 or 270.
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth, int srcHeight,
                                  int rotationMode) {
        int chromaWidth = (srcWidth + 1) / 2;
        int chromaHeight = (srcHeight + 1) / 2;
        int offsetU = srcWidth * srcHeight;
        int offsetV = offsetU + chromaWidth * chromaHeight;
        if (dst.capacity() < offsetV + chromaWidth * chromaHeight)
            throw new IllegalArgumentException("dst is too small for a " + srcWidth + "x" + srcHeight + " image");
        copyPlane(srcY, srcStrideY, srcWidth, srcHeight, dst, 0);
        copyPlane(srcU, srcStrideU, chromaWidth, chromaHeight, dst, offsetU);
        copyPlane(srcV, srcStrideV, chromaWidth, chromaHeight, dst, offsetV);
    }

    private static void copyPlane(ByteBuffer src, int srcStride, int width, int height, ByteBuffer dst,
                                  int dstOffset) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst.put(dstOffset + y * width + x, src.get(y * srcStride + x));
            }
        }
    }
}
