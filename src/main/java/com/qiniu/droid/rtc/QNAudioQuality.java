/*
 * Immutable audio encoding parameters: sample rate, channel count, bits per sample and bitrate,
 * read back through getters.
 */
package com.qiniu.droid.rtc;

public class QNAudioQuality {
    private final int mSampleRate;
    private final int mChannelCount;
    private final int mBitsPerSample;
    private final int mBitrate;

    /**
     * Values are stored unchecked; the audio track configs default to 48000, 1, 16 and 64.
     */
    public QNAudioQuality(int sampleRate, int channelCount, int bitsPerSample, int bitrate) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBitsPerSample = bitsPerSample;
        mBitrate = bitrate;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannelCount() {
        return mChannelCount;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public int getBitrate() {
        return mBitrate;
    }
}
