/*
 * Opens a WAV file, checks its RIFF/WAVE header, then walks the chunks to find a PCM format and
 * the start and length of the sample data. After that the reader only tracks a byte offset into
 * that data. read copies from the offset and advances it, and seekTo moves it. Every time in
 * microseconds is derived from the offset through the byte rate.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads a PCM WAV file as interleaved PCM in the file's own format.
 */
public class AudioFileReader implements Closeable {
    private final RandomAccessFile wavFile;
    /**
     * File offset of the first sample byte and the usable length of the data chunk, both set once
     * by parseWav.
     */
    private long dataStart;
    private long dataSize;
    private QNAudioFormat format;
    private final long durationUs;
    /**
     * Offset into the data chunk, from 0 to dataSize; read and seekTo keep it inside that range.
     */
    private long positionBytes;

    public AudioFileReader(String path) throws IOException {
        wavFile = new RandomAccessFile(path, "r");
        byte[] head = new byte[12];
        if (wavFile.read(head) != 12 || !"RIFF".equals(ascii(head, 0)) || !"WAVE".equals(ascii(head, 8))) {
            wavFile.close();
            throw new IOException("not a WAV file: " + path);
        }
        parseWav();
        // For 48000 Hz stereo 16-bit the byte rate is 192000, so 1920000 data bytes give 10000000
        // us. A byte rate of zero from the header makes this division throw.
        durationUs = dataSize * 1_000_000L / byteRate();
    }

    private static String ascii(byte[] b, int offset) {
        return new String(b, offset, 4, StandardCharsets.US_ASCII);
    }

    private void parseWav() throws IOException {
        byte[] chunk = new byte[16];
        // Stops when fewer than 8 bytes remain for a chunk header; leaving the loop means no data
        // chunk followed a fmt chunk.
        while (wavFile.getFilePointer() + 8 <= wavFile.length()) {
            wavFile.readFully(chunk, 0, 8);
            String id = ascii(chunk, 0);
            // The size field is an unsigned 32-bit little-endian value, so it is masked into a
            // long.
            long size = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
            // Chunks of odd size carry one pad byte, so the next chunk starts at the following
            // even offset.
            long next = wavFile.getFilePointer() + size + (size & 1);
            if ("fmt ".equals(id)) {
                wavFile.readFully(chunk, 0, 16);
                ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                // Format code 1 is integer PCM; the fields at offsets 2, 4 and 14 are channels,
                // sample rate and bits per sample.
                if (fmt.getShort(0) != 1) {
                    throw new IOException("WAV is not PCM");
                }
                format = new QNAudioFormat(fmt.getShort(2), fmt.getInt(4), fmt.getShort(14));
            } else if ("data".equals(id) && format != null) {
                dataStart = wavFile.getFilePointer();
                // Clamped so that a header claiming more data than the file holds reads only what
                // is there.
                dataSize = Math.min(size, wavFile.length() - dataStart);
                return;
            }
            wavFile.seek(next);
        }
        throw new IOException("WAV has no PCM data");
    }

    private long byteRate() {
        return (long) format.getSampleRate() * format.getChannels() * format.getBitsPerSample() / 8;
    }

    public QNAudioFormat getFormat() {
        return format;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getPositionUs() {
        return positionBytes * 1_000_000L / byteRate();
    }

    /**
     * Fills dst from the current position and returns the bytes read; fewer than dst.length means
     * the end of the file.
     */
    public int read(byte[] dst) throws IOException {
        // Never negative, so at the end of the data it returns 0 without reading.
        int filled = (int) Math.max(0, Math.min(dst.length, dataSize - positionBytes));
        wavFile.seek(dataStart + positionBytes);
        wavFile.readFully(dst, 0, filled);
        positionBytes += filled;
        return filled;
    }

    public void seekTo(long timeUs) {
        long frameBytes = format.getChannels() * format.getBitsPerSample() / 8;
        // Rounds down to a whole frame so the channels stay aligned, and stops at the end of the
        // data. For 44100 Hz stereo 16-bit (4-byte frames), 5000 us gives 882 bytes, rounded to
        // 880.
        positionBytes = Math.min(timeUs * byteRate() / 1_000_000L / frameBytes * frameBytes, dataSize);
    }

    @Override
    public void close() throws IOException {
        wavFile.close();
    }
}
