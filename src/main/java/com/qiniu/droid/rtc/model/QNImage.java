package com.qiniu.droid.rtc.model;

import android.graphics.Bitmap;

/**
 * An image a camera track sends in place of the camera picture.
 */
public class QNImage {
    private final Bitmap mBitmap;

    public QNImage(Bitmap bitmap) {
        // The bitmap is kept by reference, not copied.
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }
}
