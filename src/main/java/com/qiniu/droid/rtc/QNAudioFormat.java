/*
 * Immutable audio format of channel count, sample rate and bits per sample, compared by value so
 * that two formats with the same three numbers are equal.
 */
package com.qiniu.droid.rtc;

import java.util.Objects;

public class QNAudioFormat {
    private final int mChannels;
    private final int mSampleRate;
    private final int mBitsPerSample;

    public QNAudioFormat(int channels, int sampleRate, int bitsPerSample) {
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bitsPerSample;
    }

    public int getChannels() {
        return mChannels;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument, or any object that is not a QNAudioFormat, fails this check and returns
        // false.
        if (!(o instanceof QNAudioFormat)) {
            return false;
        }
        QNAudioFormat other = (QNAudioFormat) o;
        return mChannels == other.mChannels && mSampleRate == other.mSampleRate
                && mBitsPerSample == other.mBitsPerSample;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal formats always hash alike.
        return Objects.hash(mChannels, mSampleRate, mBitsPerSample);
    }

    @Override
    public String toString() {
        // For 1 channel at 48000 Hz and 16 bits this gives 48000Hz/1ch/16bit.
        return mSampleRate + "Hz/" + mChannels + "ch/" + mBitsPerSample + "bit";
    }
}
