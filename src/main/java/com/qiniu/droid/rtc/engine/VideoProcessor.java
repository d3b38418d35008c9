/*
 * Setters do the costly work once, under the object lock: one builds a 256-entry luma lookup table
 * from the whiten level, the other copies the watermark's ARGB pixels. process then only reads
 * these. It remaps the luma plane through the table first and then draws the watermark over the
 * result. release drops both, so later frames pass through unchanged.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

/**
 * Applies the beauty setting and watermark to camera frames (NV21, in place). Without GL only the
 * whitening level of the beauty setting is applied, as a lift of the luma plane.
 */
public class VideoProcessor {
    private static final String TAG = "VideoProcessor";

    private byte[] whitenTable;
    private QNVideoWaterMark waterMark;
    private int[] waterMarkPixels;

    public VideoProcessor(Context context) {
    }

    public synchronized void setBeautySetting(QNBeautySetting beautySetting) {
        Logger.info(TAG, "setBeautySetting " + beautySetting);
        // Reset first, so a null setting or a zero whiten level turns whitening off.
        whitenTable = null;
        if (beautySetting != null && beautySetting.getWhiten() > 0) {
            whitenTable = new byte[256];
            for (int y = 0; y < 256; y++) {
                // Each luma value moves toward 255 by half its headroom scaled by the whiten
                // level, so at level 1 a y of 100 becomes 100 + 155 / 2 = 177. Values above 127
                // wrap to negative bytes, so readers must mask with 0xff.
                whitenTable[y] = (byte) (y + (255 - y) * beautySetting.getWhiten() / 2);
            }
        }
    }

    public synchronized void setWaterMark(QNVideoWaterMark waterMark) {
        Logger.info(TAG, "setWaterMark " + waterMark);
        this.waterMark = waterMark;
        // Pixels are read from the bitmap once per setting rather than once per frame.
        waterMarkPixels = null;
        if (waterMark != null && waterMark.getBitmap() != null) {
            Bitmap bitmap = waterMark.getBitmap();
            waterMarkPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(waterMarkPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    public synchronized void process(byte[] nv21, int width, int height) {
        if (whitenTable != null) {
            // Only the first width * height bytes form the Y plane, so chroma is left as it is.
            for (int i = 0; i < width * height; i++) {
                // Masking turns the signed byte into an index from 0 to 255.
                nv21[i] = whitenTable[nv21[i] & 0xff];
            }
        }
        if (waterMarkPixels != null) {
            drawArgb(waterMarkPixels, waterMark.getBitmap().getWidth(), waterMark.getBitmap().getHeight(),
                    nv21, width, height, waterMark.getX(), waterMark.getY());
        }
    }

    public synchronized void release() {
        whitenTable = null;
        waterMark = null;
        waterMarkPixels = null;
    }

    /**
     * Draws the opaque pixels (alpha >= 128) of an ARGB image into an NV21 image at (left, top).
     */
    public static void drawArgb(int[] argb, int argbWidth, int argbHeight, byte[] nv21, int width, int height,
                                int left, int top) {
        for (int row = 0; row < argbHeight; row++) {
            int y = top + row;
            for (int col = 0; col < argbWidth; col++) {
                int x = left + col;
                int pixel = argb[row * argbWidth + col];
                // Each pixel is clipped on its own, so a watermark placed partly outside the frame
                // draws only its visible part.
                if (x < 0 || y < 0 || x >= width || y >= height || (pixel >>> 24) < 128) {
                    continue;
                }
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Integer BT.601 limited-range luma: white (255, 255, 255) gives (56100 + 128) >>
                // 8 = 219, plus 16 = 235.
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is subsampled 2x2, so only the pixel at even x and even y of each block
                // writes the shared chroma pair.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // The VU plane starts after the width * height luma bytes. Each chroma row
                    // serves two luma rows and holds width bytes of interleaved V and U, so an
                    // even x is directly the V offset.
                    int vu = width * height + (y / 2) * width + x;
                    // V comes first and U follows at vu + 1, as NV21 orders them; white gives (0 +
                    // 128) >> 8 + 128 = 128, the neutral value.
                    nv21[vu] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[vu + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
