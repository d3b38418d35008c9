package com.qiniu.droid.rtc.http;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class IdGenerator {
    /**
     * Starts at the clock in ms when the class loads. Each nextId adds one atomically, so ids
     * within a process are unique and rise.
     */
    private static final AtomicLong lastId = new AtomicLong(System.currentTimeMillis());

    /**
     * Decodes one URL-safe base64 token segment (padding optional) to UTF-8 text; null when the
     * segment is not valid base64.
     */
    public static String decode(String base64) {
        try {
            return new String(Base64.getUrlDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public static String generateId() {
        // A random (version 4) UUID.
        return UUID.randomUUID().toString();
    }

    public static long nextId() {
        return lastId.incrementAndGet();
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
