// Stand-in for the WebRTC SDK's RtpSender (the native media engine is not on this JVM), written
// from this project's callers: it counts the frames its video track passes (their I420 size as
// bytes, 1200-byte packets) and the audio its audio track passes, marks the next frames with a
// pending SEI message, and hands both to the receivers of its track id in this process.
package org.webrtc;

import java.nio.ByteBuffer;

public class RtpSender implements VideoSink, AudioTrackSink {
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
        else
            ((AudioTrack) track).addSink(this);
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
        long before = bytes;
        width = frame.getBuffer().getWidth();
        height = frame.getBuffer().getHeight();
        frames++;
        bytes += width * height * 3L / 2;
        if (seiRepeat > 0) {
            seiRepeat--;
            seiFrames++;
            bytes += seiSize;
        }
        for (RtpReceiver receiver : RtpReceiver.of(track.id())) {
            receiver.onFrame(frame, bytes - before);
        }
    }

    @Override
    public synchronized void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels) {
        frames++;
        bytes += audioData.remaining();
        for (RtpReceiver receiver : RtpReceiver.of(track.id())) {
            receiver.onData(audioData.duplicate(), sampleRate, numberOfChannels);
        }
    }

    void dispose() {
        if (track instanceof VideoTrack)
            ((VideoTrack) track).removeSink(this);
        else
            ((AudioTrack) track).removeSink(this);
    }
}
