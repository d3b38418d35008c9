package com.qiniu.droid.rtc.stats;

/**
 * What TrackImpl.computeStats keeps between two samples of one ssrc.
 */
public class SsrcStats {
    public long lastTimestamp;
    public long lastVideoBytes;
    public long lastAudioBytes;
    public int videoPacketsLost;
    public double videoFractionLost;
    public long lastVideoPackets;
    public int audioPacketsLost;
    public double audioFractionLost;
    public long lastAudioPackets;
    public long lastFrames;
    public final LossFilter videoLossFilter = new LossFilter();
    public final LossFilter audioLossFilter = new LossFilter();

    /**
     * Exponential moving average of a loss fraction, each sample weighted by the time since the
     * previous one; the first sample (with a long gap) sets the average.
     */
    public static class LossFilter {
        private static final double TIME_CONSTANT_MS = 10000;
        private long lastUpdate;
        private double average;

        public long lastUpdate() {
            return lastUpdate;
        }

        public void add(long dtMs, float value) {
            // With dt 1000 ms, keep is about 0.905, so a sample weighs about 9.5%; with dt 10 s it
            // weighs about 63%.
            double keep = Math.exp(-dtMs / TIME_CONSTANT_MS);
            average = keep * average + (1 - keep) * value;
            // lastUpdate advances by dt rather than being set, so it is the sum of all gaps fed
            // in.
            lastUpdate += dtMs;
        }

        public double average() {
            return average;
        }
    }
}
