/*
 * Turns any WebRTC frame buffer into an NV21Buffer and returns NV21 input unchanged. Other buffers
 * are brought to I420, packed into one contiguous buffer, and then reordered so the Y plane is
 * followed by interleaved V/U bytes. The work buffers persist between calls, and the returned
 * NV21Buffer wraps a reused array, so the next call to convert overwrites its data.
 */
package com.qiniu.droid.rtc.renderer.nv21;

import java.nio.ByteBuffer;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class I420ToNv21Converter {

    private byte[] mNv21Array;
    private ByteBuffer mNv21Buffer;
    private ByteBuffer mRotatedBuffer;

    public NV21Buffer convert(VideoFrame.Buffer frameBuffer) {
        if (frameBuffer instanceof NV21Buffer)
            return (NV21Buffer) frameBuffer;
        VideoFrame.I420Buffer i420Buffer;
        boolean releaseI420 = false;
        if (frameBuffer instanceof VideoFrame.I420Buffer) {
            i420Buffer = (VideoFrame.I420Buffer) frameBuffer;
        } else {
            // Only a buffer created here by toI420 is released afterwards; an I420 buffer passed
            // in by the caller is left to its owner.
            releaseI420 = true;
            i420Buffer = frameBuffer.toI420();
        }
        // Y plane plus two quarter-size chroma planes.
        int size = frameBuffer.getWidth() * frameBuffer.getHeight() * 3 / 2;
        if (mRotatedBuffer == null || (mRotatedBuffer.capacity() <= size))
            mRotatedBuffer = ByteBuffer.allocate(size);

        // A zero-degree rotate copies the strided planes into mRotatedBuffer packed back to back,
        // Y then U then V, which is the layout interleaveChroma reads by offset.
        YuvHelper.I420Rotate
                (i420Buffer.getDataY(), i420Buffer.getStrideY(), i420Buffer.getDataU(), i420Buffer.getStrideU(),
                        i420Buffer.getDataV(), i420Buffer.getStrideV(), mRotatedBuffer, i420Buffer.getWidth(), i420Buffer.getHeight(), 0);
        if (releaseI420)
            i420Buffer.release();

        mRotatedBuffer.rewind();
        if (mNv21Buffer == null || mNv21Buffer.capacity() <= size)
            mNv21Buffer = ByteBuffer.allocate(size);

        interleaveChroma(mRotatedBuffer.array(), mNv21Buffer.array(), frameBuffer.getWidth(), frameBuffer.getHeight());
        mNv21Buffer.rewind();

        if (mNv21Array == null || mNv21Array.length != size)
            mNv21Array = new byte[size];

        mNv21Buffer.position(0);
        mNv21Buffer.limit(mNv21Array.length);
        mNv21Buffer.get(mNv21Array);
        return new NV21Buffer(mNv21Array, frameBuffer.getWidth(), frameBuffer.getHeight(), null);
    }


    // Copies the Y plane, then writes the V and U planes as interleaved VU pairs.
    private static void interleaveChroma(byte[] i420, byte[] nv21, int width, int height) {
        if (nv21 == null) {
            nv21 = new byte[i420.length];
        }
        int total = width * height;
        int uEnd = total / 4 + total;
        System.arraycopy(i420, 0, nv21, 0, total);
        int out = total;
        int v = uEnd;
        int u = total;
        // For a 4x2 frame, total is 8 and uEnd is 10, so U is read from bytes 8 to 9 and V from
        // bytes 10 to 11, and output bytes 8 to 11 become V0 U0 V1 U1.
        while (u < uEnd) {
            nv21[out] = i420[v];
            nv21[out + 1] = i420[u];
            u++;
            v++;
            out += 2;
        }
    }

}
