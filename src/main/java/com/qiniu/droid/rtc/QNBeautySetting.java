/*
 * Carries one whitening level; the constructor stores it as given, without clamping.
 */
package com.qiniu.droid.rtc;

/**
 * The whitening level, from 0 to 1.
 */
public class QNBeautySetting {
    private final float mWhiten;

    public QNBeautySetting(float whiten) {
        mWhiten = whiten;
    }

    public float getWhiten() {
        return mWhiten;
    }
}
