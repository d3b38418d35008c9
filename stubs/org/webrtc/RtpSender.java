// Stand-in for the WebRTC SDK's RtpSender (the native media engine is not on this JVM), written
// from this project's callers: it counts the frames its video track passes (their I420 size as
// bytes, 1200-byte packets) and marks the next frames with a pending SEI message.
package org.webrtc;

public class RtpSender implements VideoSink {
    private final MediaStreamTrack track;
    final long ssrc;
    final String streamId;
    long frames;
    long bytes;
    int width;
    int height;
    long seiFrames;
    private int seiRepeat;
    private int seiSize;

    RtpSender(MediaStreamTrack track, long ssrc, String streamId) {
        this.track = track;
        this.ssrc = ssrc;
        this.streamId = streamId;
        if (track instanceof VideoTrack)
            ((VideoTrack) track).addSink(this);
    }

    public MediaStreamTrack track() {
        return track;
    }

    public synchronized void insertSei(String message, byte[] data, int repeatCount) {
        seiSize = (message == null ? 0 : message.getBytes(java.nio.charset.StandardCharsets.UTF_8).length)
                + (data == null ? 0 : data.length);
        seiRepeat = Math.max(1, repeatCount);
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        width = frame.getBuffer().getWidth();
        height = frame.getBuffer().getHeight();
        frames++;
        bytes += width * height * 3L / 2;
        if (seiRepeat > 0) {
            seiRepeat--;
            seiFrames++;
            bytes += seiSize;
        }
    }

    void dispose() {
        if (track instanceof VideoTrack)
            ((VideoTrack) track).removeSink(this);
    }
}
