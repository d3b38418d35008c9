// Stand-in for the WebRTC SDK's JavaI420Buffer (the native media engine is not on this JVM), written
// from this project's callers: three planes in one heap buffer, chroma planes (w+1)/2 x (h+1)/2.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer extends RefCountedBuffer implements VideoFrame.I420Buffer {
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideUV;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV,
                           int strideY, int strideUV) {
        super(width, height, null);
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideUV = strideUV;
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int sizeY = width * height;
        int sizeUV = chromaWidth * ((height + 1) / 2);
        // The SDK allocates this as a direct buffer in native memory and frees it through a
        // release callback; here it is a heap buffer and no callback is passed.
        ByteBuffer buffer = ByteBuffer.allocate(sizeY + 2 * sizeUV);
        return new JavaI420Buffer(width, height, slice(buffer, 0, sizeY), slice(buffer, sizeY, sizeUV),
                slice(buffer, sizeY + sizeUV, sizeUV), width, chromaWidth);
    }

    private static ByteBuffer slice(ByteBuffer buffer, int offset, int length) {
        ByteBuffer copy = buffer.duplicate();
        copy.position(offset);
        copy.limit(offset + length);
        return copy.slice();
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideUV;
    }

    @Override
    public int getStrideV() {
        return strideUV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }
}
