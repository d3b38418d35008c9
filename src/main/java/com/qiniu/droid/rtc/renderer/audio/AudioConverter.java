/*
 * convert decodes every input sample through read into a left-aligned 32-bit signed int and mixes
 * channels in sample. It then interpolates between neighboring input frames and encodes through
 * write, so any supported width converts to any other. Unsupported widths, channel counts or rates
 * return null; otherwise the result is a new array. release holds no state.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.http.Logger;

/**
 * Converts interleaved PCM between sample rates (linear interpolation), channel counts (down-mix by
 * averaging, up-mix by repeating) and sample widths (8-bit unsigned, 16/24/32-bit signed little-endian).
 */
public class AudioConverter {
    private static final String TAG = "AudioConverter";

    public byte[] convert(byte[] data, QNAudioFormat src, QNAudioFormat dst) {
        int srcBytes = src.getBitsPerSample() / 8;
        int dstBytes = dst.getBitsPerSample() / 8;
        int srcChannels = src.getChannels();
        int dstChannels = dst.getChannels();
        if (srcBytes < 1 || srcBytes > 4 || dstBytes < 1 || dstBytes > 4 || srcChannels < 1
                || dstChannels < 1 || src.getSampleRate() <= 0 || dst.getSampleRate() <= 0) {
            Logger.warn(TAG, "unsupported conversion " + src + " -> " + dst);
            return null;
        }
        // Trailing bytes that do not fill a whole frame are ignored.
        int inFrames = data.length / (srcBytes * srcChannels);
        // Scaled in long to avoid overflow and rounded down: 441 frames converted from 44100 to
        // 16000 give 441 * 16000 / 44100 = 160.
        int outFrames = (int) ((long) inFrames * dst.getSampleRate() / src.getSampleRate());
        byte[] out = new byte[outFrames * dstBytes * dstChannels];
        double step = (double) src.getSampleRate() / dst.getSampleRate();
        for (int i = 0; i < outFrames; i++) {
            double pos = i * step;
            int i0 = (int) pos;
            // Clamped so the last output frames interpolate toward the final input frame instead
            // of reading past the end. Empty input gives zero output frames, so this line is never
            // reached with inFrames 0.
            int i1 = Math.min(i0 + 1, inFrames - 1);
            double frac = pos - i0;
            for (int c = 0; c < dstChannels; c++) {
                double v = sample(data, i0, c, srcChannels, srcBytes, dstChannels) * (1 - frac)
                        + sample(data, i1, c, srcChannels, srcBytes, dstChannels) * frac;
                // The cast truncates toward zero.
                write(out, (i * dstChannels + c) * dstBytes, dstBytes, (int) v);
            }
        }
        return out;
    }

    public void release() {
    }

    private static double sample(byte[] data, int frame, int channel, int srcChannels, int bytes,
                                 int dstChannels) {
        int base = frame * srcChannels * bytes;
        // Down-mixing to mono averages all source channels. Every other case takes channel c
        // modulo srcChannels, so mono to stereo repeats the channel and 4 to 2 keeps the first
        // two.
        if (dstChannels == 1 && srcChannels > 1) {
            double sum = 0;
            for (int c = 0; c < srcChannels; c++) {
                sum += read(data, base + c * bytes, bytes);
            }
            return sum / srcChannels;
        }
        return read(data, base + (channel % srcChannels) * bytes, bytes);
    }

    static int read(byte[] data, int offset, int bytes) {
        if (bytes == 1) {
            // 8-bit samples are unsigned with 128 as silence, so they are centered and moved into
            // the top byte; 255 reads as 127 << 24.
            return ((data[offset] & 0xff) - 128) << 24;
        }
        int v = 0;
        for (int i = 0; i < bytes; i++) {
            // Little-endian bytes fill the int from the top: for 16-bit, byte 0 goes to bits 16 to
            // 23 and byte 1 to bits 24 to 31. The sign lands in bit 31, so all widths share one
            // scale.
            v |= (data[offset + i] & 0xff) << (8 * (4 - bytes + i));
        }
        return v;
    }

    static void write(byte[] data, int offset, int bytes, int v) {
        if (bytes == 1) {
            // The inverse of read: only the top byte is kept, shifted back to unsigned.
            data[offset] = (byte) ((v >> 24) + 128);
            return;
        }
        for (int i = 0; i < bytes; i++) {
            // Only the top bytes are written, so narrowing drops the low bits; 24-bit to 16-bit
            // loses the lowest byte.
            data[offset + i] = (byte) (v >> (8 * (4 - bytes + i)));
        }
    }
}
