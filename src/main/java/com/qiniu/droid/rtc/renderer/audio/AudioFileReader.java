package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.qiniu.droid.rtc.QNAudioFormat;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads a media file as interleaved PCM in the file's own format: a PCM WAV file directly, any
 * other file through MediaExtractor and MediaCodec (16-bit output).
 */
public class AudioFileReader implements Closeable {
    private static final long TIMEOUT_US = 10000;

    private RandomAccessFile wavFile;
    private long dataStart;
    private long dataSize;
    private MediaExtractor extractor;
    private MediaFormat trackFormat;
    private MediaCodec decoder;
    private boolean inputDone;
    private boolean outputDone;
    private byte[] pending = new byte[0];
    private QNAudioFormat format;
    private long durationUs;
    private long baseUs;
    private long positionBytes;

    public AudioFileReader(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        byte[] head = new byte[12];
        if (file.read(head) == 12 && "RIFF".equals(ascii(head, 0)) && "WAVE".equals(ascii(head, 8))) {
            wavFile = file;
            parseWav();
            durationUs = dataSize * 1_000_000L / byteRate();
            return;
        }
        file.close();
        extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat f = extractor.getTrackFormat(i);
            String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                trackFormat = f;
                format = new QNAudioFormat(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        f.getInteger(MediaFormat.KEY_SAMPLE_RATE), 16);
                durationUs = f.containsKey(MediaFormat.KEY_DURATION) ? f.getLong(MediaFormat.KEY_DURATION) : 0;
                return;
            }
        }
        extractor.release();
        throw new IOException("no audio track in " + path);
    }

    private static String ascii(byte[] b, int offset) {
        return new String(b, offset, 4, StandardCharsets.US_ASCII);
    }

    private void parseWav() throws IOException {
        byte[] chunk = new byte[16];
        while (wavFile.getFilePointer() + 8 <= wavFile.length()) {
            wavFile.readFully(chunk, 0, 8);
            String id = ascii(chunk, 0);
            long size = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN).getInt(4) & 0xffffffffL;
            long next = wavFile.getFilePointer() + size + (size & 1);
            if ("fmt ".equals(id)) {
                wavFile.readFully(chunk, 0, 16);
                ByteBuffer fmt = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
                if (fmt.getShort(0) != 1) {
                    throw new IOException("WAV is not PCM");
                }
                format = new QNAudioFormat(fmt.getShort(2), fmt.getInt(4), fmt.getShort(14));
            } else if ("data".equals(id) && format != null) {
                dataStart = wavFile.getFilePointer();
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
        return baseUs + positionBytes * 1_000_000L / byteRate();
    }

    /**
     * Fills dst from the current position and returns the bytes read; fewer than dst.length means
     * the end of the file.
     */
    public int read(byte[] dst) throws IOException {
        int filled = 0;
        if (wavFile != null) {
            filled = (int) Math.max(0, Math.min(dst.length, dataSize - positionBytes));
            wavFile.seek(dataStart + positionBytes);
            wavFile.readFully(dst, 0, filled);
        } else {
            while (filled < dst.length && (pending.length > 0 || decode())) {
                int n = Math.min(pending.length, dst.length - filled);
                System.arraycopy(pending, 0, dst, filled, n);
                pending = Arrays.copyOfRange(pending, n, pending.length);
                filled += n;
            }
        }
        positionBytes += filled;
        return filled;
    }

    private boolean decode() throws IOException {
        if (decoder == null) {
            decoder = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME));
            decoder.configure(trackFormat, null, null, 0);
            decoder.start();
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (!outputDone) {
            int in = inputDone ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                inputDone = size < 0;
                decoder.queueInputBuffer(in, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                        inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                extractor.advance();
            }
            int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat f = decoder.getOutputFormat();
                format = new QNAudioFormat(f.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                        f.getInteger(MediaFormat.KEY_SAMPLE_RATE), 16);
            } else if (out >= 0) {
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                ByteBuffer buffer = decoder.getOutputBuffer(out);
                pending = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(pending);
                decoder.releaseOutputBuffer(out, false);
                if (pending.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public void seekTo(long timeUs) {
        if (wavFile != null) {
            long frameBytes = format.getChannels() * format.getBitsPerSample() / 8;
            positionBytes = Math.min(timeUs * byteRate() / 1_000_000L / frameBytes * frameBytes, dataSize);
            return;
        }
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        if (decoder != null) {
            decoder.flush();
        }
        pending = new byte[0];
        inputDone = false;
        outputDone = false;
        baseUs = Math.max(0, extractor.getSampleTime());
        positionBytes = 0;
    }

    @Override
    public void close() throws IOException {
        if (wavFile != null) {
            wavFile.close();
        }
        if (decoder != null) {
            decoder.stop();
            decoder.release();
        }
        if (extractor != null) {
            extractor.release();
        }
    }
}
