/*
 * Drives a camera preview and turns each NV21 preview buffer into a WebRTC VideoFrame. Frames pass
 * from onPreviewFrame through the optional VideoProcessor to frameSink. Placeholder frames skip
 * the processor and sink and go straight to deliverFrame. initialize must run before startCapture
 * and setPlaceholderImage, because it sets the observer and the capture-thread handler. Camera,
 * size, rotation, mirror and listener are guarded by this object's monitor, while the fields read
 * on the frame path are volatile, so the preview callback reads them without locking.
 */
package com.qiniu.droid.rtc.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.SystemClock;

import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.engine.VideoProcessor;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.QNImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.webrtc.CapturerObserver;
import org.webrtc.NV21Buffer;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Captures NV21 preview frames with android.hardware.Camera. Each frame goes through the video
 * processor to frameSink (the camera source), which hands it back through deliverFrame to the
 * capturer observer and the preview views.
 */
public class CameraCapturer implements VideoCapturer, Camera.PreviewCallback {
    private static final String TAG = "CameraCapturer";

    private final VideoSink frameSink;
    private QNCameraFacing facing;
    private volatile CapturerObserver observer;
    private Handler handler;
    /**
     * The NV21 placeholder currently being repeated, or null; sendPlaceholder compares against it
     * by identity to end an old repeat loop.
     */
    private byte[] placeholder;
    private Camera camera;
    private SurfaceTexture previewTexture;
    /**
     * Holds the requested capture size until openCamera overwrites it with the nearest supported
     * preview size, so frames use the real camera size.
     */
    private int width;
    private int height;
    private int fps;
    /**
     * Sensor orientation in degrees from CameraInfo, set on each successful open and passed as the
     * rotation of every camera frame.
     */
    private int rotation;
    private boolean mirror;
    private volatile boolean previewEnabled = true;
    private volatile VideoProcessor videoProcessor;
    private QNCameraEventListener eventListener;
    private volatile QNSurfaceView surfaceView;
    private volatile QNTextureView textureView;

    public CameraCapturer(QNCameraFacing facing, VideoSink frameSink) {
        // A null facing falls back to the front camera.
        this.facing = facing == null ? QNCameraFacing.FRONT : facing;
        this.frameSink = frameSink;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer) {
        this.observer = observer;
        // The helper's handler is the capture thread, and placeholder frames are scheduled on it.
        this.handler = surfaceTextureHelper.getHandler();
    }

    /**
     * Calls while the camera is open are ignored.
     */
    @Override
    public synchronized void startCapture(int width, int height, int fps) {
        if (camera != null) {
            Logger.info(TAG, "camera already started");
            return;
        }
        this.width = width;
        this.height = height;
        this.fps = fps;
        // openCamera may replace width and height with a supported size before the observer hears
        // of the start.
        String error = openCamera();
        if (observer != null) {
            // The observer is told of the outcome even when opening fails, with false.
            observer.onCapturerStarted(error == null);
        }
        if (eventListener != null) {
            if (error == null) {
                eventListener.onCaptureStarted();
            } else {
                eventListener.onError(error);
            }
        }
    }

    @Override
    public synchronized void stopCapture() {
        // Without an open camera nothing is released or reported, so a second stop is a no-op.
        if (camera == null) {
            return;
        }
        releaseCamera();
        if (observer != null) {
            observer.onCapturerStopped();
        }
        if (eventListener != null) {
            eventListener.onCaptureStopped();
        }
    }

    @Override
    public void dispose() {
        // Only stops capture; the observer, handler, views and placeholder are kept.
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    private String openCamera() {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int wanted = facing == QNCameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        // Takes the first camera whose facing matches, and the cameraId < 0 condition ends the
        // loop as soon as one is found.
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                cameraId = i;
            }
        }
        if (cameraId < 0) {
            Logger.error(TAG, "no " + facing + " camera");
            return "no " + facing + " camera";
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            // For example, asking for 1280x720 when 1280x960 and 960x720 are supported gives
            // distances 240 and 320, so 1280x960 wins.
            Camera.Size size = closestSize(params.getSupportedPreviewSizes(), width, height);
            // With no supported size listed, the requested size is kept.
            if (size != null) {
                width = size.width;
                height = size.height;
            }
            params.setPreviewSize(width, height);
            params.setPreviewFormat(ImageFormat.NV21);
            // Camera fps ranges are in thousandths of a frame per second, so 20 fps is sought as
            // 20000.
            int[] range = closestFpsRange(params.getSupportedPreviewFpsRange(), fps * 1000);
            if (range != null) {
                params.setPreviewFpsRange(range[0], range[1]);
            }
            camera.setParameters(params);
            // The camera needs a preview target to run; this texture only fills that role, and
            // frames arrive through the preview callback instead.
            previewTexture = new SurfaceTexture(false);
            camera.setPreviewTexture(previewTexture);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (RuntimeException | IOException e) {
            Logger.error(TAG, "open camera " + cameraId + " failed: " + e);
            releaseCamera();
            return "open camera failed: " + e.getMessage();
        }
        // Set only on success; info still holds the chosen camera's data because the loop stopped
        // right after filling it for that id.
        rotation = info.orientation;
        Logger.info(TAG, "camera " + cameraId + " started " + width + "x" + height + "@" + fps);
        // Null means success, and callers treat any string as the error message.
        return null;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so no further onPreviewFrame calls arrive before the
            // camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (previewTexture != null) {
            previewTexture.release();
            previewTexture = null;
        }
    }

    /**
     * Picks the size with the smallest sum of width and height differences. Ties keep the earlier
     * entry, and a null or empty list gives null.
     */
    private static Camera.Size closestSize(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            Camera.Size s = sizes.get(i);
            if (best == null || Math.abs(s.width - width) + Math.abs(s.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = s;
            }
        }
        return best;
    }

    // The narrowest supported range that holds the wanted rate; null keeps the camera's default.
    private static int[] closestFpsRange(List<int[]> ranges, int fps1000) {
        int[] best = null;
        for (int i = 0; ranges != null && i < ranges.size(); i++) {
            int[] r = ranges.get(i);
            // For example, with 20000 and ranges [15000,20000] and [5000,30000], both hold it with
            // widths 5000 and 25000, so the first is chosen.
            if (r[0] <= fps1000 && fps1000 <= r[1] && (best == null || r[1] - r[0] < best[1] - best[0])) {
                best = r;
            }
        }
        return best;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        int frameWidth;
        int frameHeight;
        int frameRotation;
        // Size and rotation are read together under the lock, so one frame never mixes values from
        // before and after a reopen.
        synchronized (this) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
        }
        // NV21 needs width*height luma bytes plus half as many chroma bytes; for example, 640x480
        // needs 460800. Shorter or missing buffers are dropped.
        if (data == null || data.length < frameWidth * frameHeight * 3 / 2) {
            return;
        }
        VideoProcessor processor = videoProcessor;
        if (processor != null) {
            // Runs before the frame is built from the same array, so anything written into data is
            // what the sink receives.
            processor.process(data, frameWidth, frameHeight);
        }
        // The buffer's release callback is null, so releasing the frame leaves the camera's array
        // alone. Timestamps use the boot-time clock in nanoseconds.
        VideoFrame frame = new VideoFrame(new NV21Buffer(data, frameWidth, frameHeight, null), frameRotation,
                SystemClock.elapsedRealtimeNanos());
        frameSink.onFrame(frame);
        // Drops this method's reference after the sink has seen the frame; a sink that keeps the
        // frame must retain it.
        frame.release();
    }

    /**
     * Hands a frame to the capturer observer and to the preview views.
     */
    public void deliverFrame(VideoFrame frame) {
        // The volatile fields are copied to locals so a concurrent setter cannot null them between
        // the check and the call.
        CapturerObserver frameObserver = observer;
        if (frameObserver != null) {
            frameObserver.onFrameCaptured(frame);
        }
        QNSurfaceView surface = surfaceView;
        if (surface != null && previewEnabled) {
            surface.onFrame(frame);
        }
        QNTextureView texture = textureView;
        if (texture != null && previewEnabled) {
            texture.onFrame(frame);
        }
    }

    /**
     * Takes effect from the next preview frame, and null turns processing off.
     */
    public void setVideoProcessor(VideoProcessor videoProcessor) {
        this.videoProcessor = videoProcessor;
    }

    public synchronized void setCameraEventListener(QNCameraEventListener listener) {
        eventListener = listener;
    }

    /**
     * Sends the image, scaled to the capture size, to the observer and preview views now and then
     * at the capture frame rate on the capture thread, until another image or null is set.
     */
    public void setPlaceholderImage(QNImage image) {
        byte[] nv21 = null;
        int w;
        int h;
        synchronized (this) {
            // Rounded down to even, because NV21 chroma covers 2x2 pixel blocks.
            w = width & ~1;
            h = height & ~1;
        }
        if (image != null && image.getBitmap() != null) {
            Bitmap bitmap = image.getBitmap();
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                // Nearest-neighbour scaling: output row i / w reads source row (i / w) *
                // bitmapHeight / h, and column i % w reads (i % w) * bitmapWidth / w. For example,
                // with w = 640 and a 320-wide bitmap, column 101 reads source column 50.
                argb[i] = pixels[i / w * bitmap.getHeight() / h * bitmap.getWidth() + i % w * bitmap.getWidth() / w];
            }
            nv21 = new byte[w * h * 3 / 2];
            // The chroma half is preset to 128, the neutral value, before the ARGB pixels are
            // drawn.
            Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
            VideoProcessor.drawArgb(argb, w, h, nv21, w, h, 0, 0);
        }
        synchronized (this) {
            // Replacing the field ends any earlier repeat loop, since that loop checks identity
            // against it.
            placeholder = nv21;
        }
        if (nv21 != null) {
            // The first frame goes out on the calling thread, and repeats run on the handler.
            sendPlaceholder(nv21, w, h);
        }
    }

    private void sendPlaceholder(byte[] nv21, int w, int h) {
        synchronized (this) {
            // Each call reschedules itself only while its array is still the current placeholder,
            // so setting null or a new image stops it at the next check.
            if (placeholder != nv21) {
                return;
            }
            // The period is 1000 / fps milliseconds, for example 50 ms at 20 fps, so startCapture
            // must already have set a nonzero fps.
            handler.postDelayed(() -> sendPlaceholder(nv21, w, h), 1000 / fps);
        }
        // Placeholder frames carry rotation 0, while camera frames carry the sensor orientation.
        VideoFrame frame = new VideoFrame(new NV21Buffer(nv21, w, h, null), 0, SystemClock.elapsedRealtimeNanos());
        deliverFrame(frame);
        frame.release();
    }

    public synchronized void setRenderWindow(QNSurfaceView view) {
        surfaceView = view;
        if (view != null) {
            // A newly attached view picks up the current mirror setting.
            view.setMirror(mirror);
        }
    }

    public synchronized void setRenderTextureWindow(QNTextureView view) {
        textureView = view;
        if (view != null) {
            view.setMirror(mirror);
        }
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
        if (surfaceView != null) {
            surfaceView.setMirror(mirror);
        }
        if (textureView != null) {
            textureView.setMirror(mirror);
        }
    }

    /**
     * While disabled, frames still go to the observer but not to the preview views.
     */
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    /**
     * Reopens the camera on the other side when it is open; the callback tells the new side.
     */
    public synchronized void switchCamera(QNCameraSwitchResultCallback callback) {
        // Fewer than two cameras ends the call here, before facing changes.
        if (Camera.getNumberOfCameras() < 2) {
            if (callback != null) {
                callback.onError("no other camera to switch to");
            }
            return;
        }
        // Facing flips even while the camera is closed, so the next startCapture opens the other
        // side.
        facing = facing == QNCameraFacing.FRONT ? QNCameraFacing.BACK : QNCameraFacing.FRONT;
        String error = null;
        if (camera != null) {
            releaseCamera();
            // If the reopen fails, the camera stays closed and facing keeps its new value.
            error = openCamera();
        }
        if (callback != null) {
            if (error == null) {
                // Reports true when the new side is the front camera.
                callback.onSwitched(facing == QNCameraFacing.FRONT);
            } else {
                callback.onError(error);
            }
        }
    }

    /**
     * Null while no camera is open, which makes the feature methods that use it return false, 0 or
     * an empty list, or do nothing.
     */
    private Camera.Parameters parameters() {
        return camera == null ? null : camera.getParameters();
    }

    public synchronized boolean isFlashSupported() {
        Camera.Parameters params = parameters();
        return params != null && params.getSupportedFlashModes() != null
                && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public synchronized boolean isFocusSupported() {
        Camera.Parameters params = parameters();
        return params != null && params.getMaxNumFocusAreas() > 0;
    }

    /**
     * Meters and focuses on a 10% square around the touch point (x, y) of a maxWidth x maxHeight
     * view.
     */
    public synchronized void setExposurePoint(float x, float y, int maxWidth, int maxHeight) {
        Camera.Parameters params = parameters();
        if (params == null || maxWidth <= 0 || maxHeight <= 0) {
            return;
        }
        // Maps the view point into Camera.Area's -1000..1000 space; for example, x = 540 on a
        // 1080-wide view gives 0. The square spans plus or minus 100 and is clipped at the edges.
        int cx = (int) (x / maxWidth * 2000 - 1000);
        int cy = (int) (y / maxHeight * 2000 - 1000);
        Rect rect = new Rect(Math.max(cx - 100, -1000), Math.max(cy - 100, -1000),
                Math.min(cx + 100, 1000), Math.min(cy + 100, 1000));
        // 1000 is the highest weight a camera area may have.
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        if (params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        camera.setParameters(params);
        if (params.getMaxNumFocusAreas() > 0) {
            // Starts a one-off focus pass on the new area; the null callback ignores the result.
            camera.autoFocus(null);
        }
    }

    public synchronized void setCameraZoom(int zoom) {
        Camera.Parameters params = parameters();
        if (params != null && params.isZoomSupported()) {
            // Clamped to 0..getMaxZoom, where the value is an index into the camera's zoom ratios.
            params.setZoom(Math.max(0, Math.min(zoom, params.getMaxZoom())));
            camera.setParameters(params);
        }
    }

    public synchronized int getMaxCameraZoom() {
        Camera.Parameters params = parameters();
        return params != null && params.isZoomSupported() ? params.getMaxZoom() : 0;
    }

    public int getMinCameraZoom() {
        return 0;
    }

    public synchronized void setExposureCompensation(float value) {
        Camera.Parameters params = parameters();
        if (params != null) {
            // Rounds to the nearest step and clamps to the camera's range; for example, 2.6 with a
            // range of -3..3 sets 3.
            params.setExposureCompensation(Math.max(params.getMinExposureCompensation(),
                    Math.min(Math.round(value), params.getMaxExposureCompensation())));
            camera.setParameters(params);
        }
    }

    public synchronized int getMaxExposureCompensation() {
        Camera.Parameters params = parameters();
        return params != null ? params.getMaxExposureCompensation() : 0;
    }

    public synchronized int getMinExposureCompensation() {
        Camera.Parameters params = parameters();
        return params != null ? params.getMinExposureCompensation() : 0;
    }

    /**
     * Zooms to the supported ratio (see getZoomRanges) nearest to the given one.
     */
    public synchronized void setZoomRatio(float ratio) {
        List<Float> zooms = getZoomRanges();
        int best = 0;
        // The winning index is also the zoom index, because getZoomRanges keeps the camera's
        // order. For example, ratios 1.0, 1.5 and 2.0 with a request of 1.7 pick index 1. With no
        // zoom support the list is empty, and index 0 goes to setCameraZoom, which then does
        // nothing.
        for (int i = 1; i < zooms.size(); i++) {
            if (Math.abs(zooms.get(i) - ratio) < Math.abs(zooms.get(best) - ratio)) {
                best = i;
            }
        }
        setCameraZoom(best);
    }

    public synchronized List<Float> getZoomRanges() {
        List<Float> zooms = new ArrayList<>();
        Camera.Parameters params = parameters();
        if (params != null && params.isZoomSupported()) {
            for (int ratio : params.getZoomRatios()) {
                // Camera ratios are in hundredths, so 150 becomes 1.5.
                zooms.add(ratio / 100f);
            }
        }
        return zooms;
    }

    public synchronized void setCameraTorch(boolean on) {
        // Checked first so that params and camera are non-null below; the torch mode must be among
        // the supported flash modes.
        if (isFlashSupported()) {
            Camera.Parameters params = parameters();
            params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }
}
