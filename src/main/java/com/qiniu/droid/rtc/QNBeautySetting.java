package com.qiniu.droid.rtc;

/**
 * Beauty levels, each from 0 to 1.
 */
public class QNBeautySetting {
    private final float mSmooth;
    private final float mWhiten;
    private final float mRedden;

    public QNBeautySetting(float smooth, float whiten, float redden) {
        mSmooth = smooth;
        mWhiten = whiten;
        mRedden = redden;
    }

    public float getSmooth() {
        return mSmooth;
    }

    public float getWhiten() {
        return mWhiten;
    }

    public float getRedden() {
        return mRedden;
    }
}
