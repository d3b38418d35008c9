// Stand-in for the WebRTC SDK's YuvHelper (the native libyuv is not on this JVM), written from this
// project's callers: copies strided I420 planes, rotated, into one packed I420 destination.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvHelper {
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth, int srcHeight,
                                  int rotationMode) {
        if (rotationMode % 90 != 0)
            throw new IllegalArgumentException("rotationMode must be 0, 90, 180 or 270");
        boolean swap = rotationMode % 180 != 0;
        int dstWidth = swap ? srcHeight : srcWidth;
        int dstHeight = swap ? srcWidth : srcHeight;
        int chromaWidth = (srcWidth + 1) / 2;
        int chromaHeight = (srcHeight + 1) / 2;
        int dstChromaWidth = (dstWidth + 1) / 2;
        int offsetU = dstWidth * dstHeight;
        int offsetV = offsetU + chromaWidth * chromaHeight;
        if (dst.capacity() < offsetV + chromaWidth * chromaHeight)
            throw new IllegalArgumentException("dst is too small for a " + srcWidth + "x" + srcHeight + " image");
        rotatePlane(srcY, srcStrideY, srcWidth, srcHeight, dst, 0, dstWidth, rotationMode);
        rotatePlane(srcU, srcStrideU, chromaWidth, chromaHeight, dst, offsetU, dstChromaWidth, rotationMode);
        rotatePlane(srcV, srcStrideV, chromaWidth, chromaHeight, dst, offsetV, dstChromaWidth, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int srcStride, int width, int height, ByteBuffer dst,
                                    int dstOffset, int dstStride, int rotationMode) {
        int mode = ((rotationMode % 360) + 360) % 360;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int dx;
                int dy;
                if (mode == 90) {
                    dx = height - 1 - y;
                    dy = x;
                } else if (mode == 180) {
                    dx = width - 1 - x;
                    dy = height - 1 - y;
                } else if (mode == 270) {
                    dx = y;
                    dy = width - 1 - x;
                } else {
                    dx = x;
                    dy = y;
                }
                dst.put(dstOffset + dy * dstStride + dx, src.get(y * srcStride + x));
            }
        }
    }
}
