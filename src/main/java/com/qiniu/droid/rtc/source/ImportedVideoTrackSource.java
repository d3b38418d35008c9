/*
 * Lets the application push its own video frames, as NV21 bytes or GL textures, into the capture
 * pipeline. The capturer is an ExternalVideoCapturer made by createCapturer, which the base class
 * calls from startCapture. Until then, and after dispose, inputVideoFrame rejects frames. Each
 * accepted frame becomes a WebRTC VideoFrame that goes to local sinks through onFrame and then to
 * the capturer for sending, after which it is released.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;
import android.os.SystemClock;

import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.capture.external.ExternalVideoCapturer;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.QNTexture;

import java.util.concurrent.TimeUnit;

import org.webrtc.EglBase;
import org.webrtc.NV21Buffer;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class ImportedVideoTrackSource extends VideoCaptureSource {
    private static String TAG = "VideoTrackImport";

    private ExternalVideoCapturer externalCapturer;
    private boolean useSystemClock;
    /**
     * Limits the size and texture log to the first accepted frame.
     */
    private boolean frameInfoLogged;

    public ImportedVideoTrackSource(Context context, PeerConnectionFactory factory, EglBase.Context eglContext) {
        super(TAG, context, factory, eglContext);
    }

    @Override
    public QNSourceType getSourceType() {
        return QNSourceType.VIDEO_EXTERNAL;
    }

    @Override
    VideoCapturer createCapturer() {
        if (externalCapturer == null) {
            externalCapturer = new ExternalVideoCapturer();
        }
        return externalCapturer;
    }

    @Override
    public void dispose(TrackSourceOwner owner) {
        super.dispose(owner);
        if (externalCapturer != null) {
            externalCapturer.dispose();
            externalCapturer = null;
        }
    }


    public void inputVideoFrame(QNVideoFrame frame) {
        if (externalCapturer == null) {
            Logger.error(TAG, "inputVideoFrame error :externalVideoCapturer can't be null!");
            return;
        }
        if (frame == null || (frame.buffer == null && frame.texture == null)) {
            Logger.error(TAG, "inputVideoFrame error : frame data can't be null!");
            return;
        }
        // once a frame without a valid timestamp arrives, all frames are stamped with the system clock
        if (frame.timestampNs <= 0) {
            useSystemClock = true;
        }
        if (!frameInfoLogged) {
            Logger.warn(TAG, "input " + frame.width + "x" + frame.height + " ts " + frame.timestampNs + "; texture " + (frame.texture == null ? "null" : frame.texture.type));
            frameInfoLogged = true;
        }
        VideoFrame.Buffer buffer;
        // Byte buffers are wrapped as NV21 with no release callback; texture frames take the other
        // branch.
        if (frame.buffer != null) {
            buffer = new NV21Buffer(frame.buffer, frame.width, frame.height, null);
        } else {
            // The texture is converted to I420 at once, so the converter and texture wrapper are
            // needed only for this frame and are freed right after.
            YuvConverter yuvConverter = new YuvConverter();
            TextureBufferImpl textureBuffer = new TextureBufferImpl(frame.width, frame.height,
                    frame.texture.type.equals(QNTexture.TextureType.OES) ? VideoFrame.TextureBuffer.Type.OES : VideoFrame.TextureBuffer.Type.RGB,
                    frame.texture.id,
                    RendererCommon.convertMatrixToAndroidGraphicsMatrix(frame.texture.transformMatrix),
                    frame.texture.handler,
                    yuvConverter, null);
            buffer = textureBuffer.toI420();
            textureBuffer.release();
            // The converter holds GL resources, so it is released on the texture's handler thread,
            // and this call blocks until that finishes.
            ThreadUtils.invokeAtFrontUninterruptibly(frame.texture.handler,
                    () -> yuvConverter.release());
        }
        // Without a usable stamp, elapsed realtime in milliseconds is scaled to nanoseconds, e.g.
        // 5000 ms gives 5000000000 ns.
        VideoFrame videoFrame = new VideoFrame(buffer, frame.rotation, useSystemClock ? TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) : frame.timestampNs);
        super.onFrame(videoFrame);
        externalCapturer.deliverFrame(videoFrame);
        // Drops this method's reference after both consumers have had the frame.
        videoFrame.release();
    }
}
