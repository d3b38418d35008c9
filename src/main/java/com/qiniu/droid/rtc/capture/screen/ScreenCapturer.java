/*
 * Turns the kept consent intent into a running capture. startCapture creates the projection, a
 * two-image RGBA ImageReader and a mirroring virtual display at the requested size. stopCapture
 * tears them down in reverse order. Each image is copied into ARGB, converted to NV21 by
 * VideoProcessor.drawArgb and passed to the observer on the handler from initialize, so initialize
 * must run before startCapture.
 */
package com.qiniu.droid.rtc.capture.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;

import com.qiniu.droid.rtc.engine.VideoProcessor;
import com.qiniu.droid.rtc.http.Logger;

import java.nio.ByteBuffer;

import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * Mirrors the screen through MediaProjection into an ImageReader and hands each image to the
 * observer as an NV21 frame, on the capture thread.
 */
class ScreenCapturer implements VideoCapturer, ImageReader.OnImageAvailableListener {
    private static final String TAG = "ScreenCapturer";

    private final Intent permissionData;
    private Context context;
    private Handler handler;
    private CapturerObserver observer;
    private MediaProjection projection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    ScreenCapturer(Intent permissionData) {
        this.permissionData = permissionData;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.context = context;
        this.handler = surfaceTextureHelper.getHandler();
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        // While a projection is running, repeated starts return at once without notifying the
        // observer again.
        if (projection != null) {
            return;
        }
        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // RESULT_OK is passed because an intent is only kept after a granted result; the same
            // intent is reused on every start.
            projection = manager.getMediaProjection(Activity.RESULT_OK, permissionData);
            if (projection != null) {
                // Registered on the capture handler before the virtual display is created; it
                // overrides no callback.
                projection.registerCallback(new MediaProjection.Callback() {
                }, handler);
                // At most two images are held at once, and acquireLatestImage below skips older
                // queued ones.
                imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                imageReader.setOnImageAvailableListener(this, handler);
                // The display is sized to the capture size rather than the screen's, and uses the
                // screen's density.
                virtualDisplay = projection.createVirtualDisplay(TAG, width, height,
                        context.getResources().getDisplayMetrics().densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "start screen capture failed: " + e);
            // Undoes whatever was created. If the projection existed, the observer gets
            // onCapturerStopped, and the line below then reports false.
            stopCapture();
        }
        // A null projection, whether none was returned or a failure cleared it, reports false.
        observer.onCapturerStarted(projection != null);
    }

    @Override
    public synchronized void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
            // Stop is reported only when a projection was running, so stopping twice notifies
            // once.
            observer.onCapturerStopped();
        }
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // Returns the newest image and drops older ones, or null when none is ready.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer pixels = plane.getBuffer();
        // Rounded down to even for NV21, so an odd last row or column is dropped.
        int width = image.getWidth() & ~1;
        int height = image.getHeight() & ~1;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows can be padded, so offsets use the plane's strides; for example, with
                // 2880-byte rows and 4-byte pixels, pixel (1,2) starts at 2*2880+4 = 5764.
                int i = y * plane.getRowStride() + x * plane.getPixelStride();
                // RGBA bytes become opaque ARGB: R goes to bits 16-23, G to 8-15, B to 0-7, and
                // alpha is forced to 0xff.
                argb[y * width + x] = 0xff000000 | (pixels.get(i) & 0xff) << 16
                        | (pixels.get(i + 1) & 0xff) << 8 | (pixels.get(i + 2) & 0xff);
            }
        }
        long timestampNs = image.getTimestamp();
        // The timestamp is read first, then the image is closed as soon as its pixels are copied,
        // freeing one of the reader's two slots.
        image.close();
        byte[] nv21 = new byte[width * height * 3 / 2];
        VideoProcessor.drawArgb(argb, width, height, nv21, width, height, 0, 0);
        VideoFrame frame = new VideoFrame(new NV21Buffer(nv21, width, height, null), 0, timestampNs);
        // Runs on the capture handler thread the reader listener was registered with.
        observer.onFrameCaptured(frame);
        frame.release();
    }
}
