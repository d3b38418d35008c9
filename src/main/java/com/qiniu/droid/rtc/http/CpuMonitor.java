package com.qiniu.droid.rtc.http;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * The share of the device's CPU time this process used since the previous call, in percent, read
 * from /proc/self/stat (utime + stime, in clock ticks of 1/100 s).
 */
public class CpuMonitor {
    private static final String TAG = "CpuMonitor";
    private static final long TICKS_PER_SECOND = 100;

    /**
     * -1 means there is no previous reading, so the first call returns 0.
     */
    private static long lastTicks = -1;
    private static long lastNanos;

    public static synchronized int getCpuLoading() {
        long ticks = readProcessTicks();
        long nanos = System.nanoTime();
        int loading = 0;
        // Returns 0 unless both readings succeeded and time has moved forward.
        if (ticks >= 0 && lastTicks >= 0 && nanos > lastNanos) {
            double cpuSeconds = (ticks - lastTicks) / (double) TICKS_PER_SECOND;
            // Wall time is scaled by the core count, so 100 means every core is busy. For example,
            // 2 s of CPU over 1 s on 4 cores gives 50.
            double wallSeconds = (nanos - lastNanos) / 1e9 * Runtime.getRuntime().availableProcessors();
            loading = (int) Math.min(100, Math.round(100 * cpuSeconds / wallSeconds));
        }
        // Stored even after a failed read (-1), so the call after a failure also returns 0.
        lastTicks = ticks;
        lastNanos = nanos;
        return loading;
    }

    private static long readProcessTicks() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/stat"))) {
            String line = reader.readLine();
            // the fields after the command name, which is in parentheses and may hold spaces
            String[] fields = line.substring(line.lastIndexOf(')') + 2).split(" ");
            // Index 0 is the state field, so indexes 11 and 12 are utime and stime.
            return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "cannot read /proc/self/stat: " + e.getMessage());
            return -1;
        }
    }
}
