// Stand-in for the WebRTC SDK's NV21Buffer (the native media engine is not on this JVM), written from
// this project's callers: it wraps the given array without copying (Y plane, then interleaved VU).
package org.webrtc;

import java.nio.ByteBuffer;

public class NV21Buffer extends RefCountedBuffer {
    private final byte[] data;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        super(width, height, releaseCallback);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
        ByteBuffer dataY = i420.getDataY();
        for (int row = 0; row < height; row++) {
            dataY.put(row * i420.getStrideY(), data, row * width, width);
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int vuOffset = width * height;
        int vuStride = chromaWidth * 2;
        ByteBuffer dataU = i420.getDataU();
        ByteBuffer dataV = i420.getDataV();
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int src = vuOffset + row * vuStride + col * 2;
                dataV.put(row * i420.getStrideV() + col, data[src]);
                dataU.put(row * i420.getStrideU() + col, data[src + 1]);
            }
        }
        return i420;
    }
}
