package com.qiniu.droid.rtc;

/**
 * Beauty levels, each from 0 to 1.
 */
public class QNBeautySetting {
    private final float mWhiten;

    public QNBeautySetting(float smooth, float whiten, float redden) {
        mWhiten = whiten;
    }

    public float getWhiten() {
        return mWhiten;
    }
}
