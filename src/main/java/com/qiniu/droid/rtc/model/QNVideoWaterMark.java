package com.qiniu.droid.rtc.model;

import android.graphics.Bitmap;

/**
 * An image drawn over camera frames with its top-left corner at (x, y) in frame pixels.
 */
public class QNVideoWaterMark {
    private final Bitmap mBitmap;
    private final int mX;
    private final int mY;

    /**
     * x and y may be negative or lie past the frame edge. Drawing clips whatever falls outside.
     */
    public QNVideoWaterMark(Bitmap bitmap, int x, int y) {
        mBitmap = bitmap;
        mX = x;
        mY = y;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public int getX() {
        return mX;
    }

    public int getY() {
        return mY;
    }
}
