// Stand-in for the WebRTC SDK's YuvConverter (no GL on this JVM), written from this project's
// callers: a texture cannot be read back here, so a texture converts to a black I420 image of its size.
package org.webrtc;

import java.nio.ByteBuffer;

public class YuvConverter {
    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        JavaI420Buffer i420 = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
        fill(i420.getDataU(), (byte) 128);
        fill(i420.getDataV(), (byte) 128);
        return i420;
    }

    private static void fill(ByteBuffer plane, byte value) {
        while (plane.hasRemaining()) {
            plane.put(value);
        }
    }

    /**
     * Empty here; WebRTC frees its GL resources.
     */
    public void release() {
    }
}
