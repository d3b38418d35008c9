/*
 * Wraps a local camera video track and forwards each camera control to the shared RtcEngine held
 * in trackManager, which does the capture, torch, exposure, zoom, mirror, preview, beauty,
 * placeholder-image and watermark work. None of these engine calls pass this track or its ID. The
 * capturer lookup and the frame listener are the two exceptions: they go through the track source,
 * cast to VideoCaptureSource.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.source.VideoCaptureSource;

import java.util.List;

import org.webrtc.MediaStreamTrack;
import org.webrtc.VideoCapturer;

public class CameraVideoTrackImpl extends LocalVideoTrackImpl implements QNCameraVideoTrack {

    public CameraVideoTrackImpl(String trackId, MediaStreamTrack rtcTrack,
                                TrackSource trackSource,
                                RtcEngine trackManager) {
        super(trackId, rtcTrack, trackSource, trackManager);
    }

    /**
     * Casts the track source to VideoCaptureSource, so a track built with any other source throws
     * ClassCastException here.
     */
    public VideoCapturer getCapturer() {
        return ((VideoCaptureSource) getTrackSource()).getVideoCapturer();
    }

    @Override
    public void startCapture() {
        trackManager.startCameraCapture();
    }

    @Override
    public void stopCapture() {
        trackManager.stopCameraCapture();
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback callback) {
        trackManager.switchCamera(callback);
    }

    /**
     * The torch is switched first, and the result is isFlashSupported(), so true means the camera
     * reports flash support, not that the call changed the torch.
     */
    @Override
    public boolean turnLightOn() {
        trackManager.setCameraTorch(true);
        return trackManager.isFlashSupported();
    }

    /**
     * Same order as turnLightOn: the torch is set off, then the flash-support flag is returned.
     */
    @Override
    public boolean turnLightOff() {
        trackManager.setCameraTorch(false);
        return trackManager.isFlashSupported();
    }

    /**
     * The focus point and its area sizes are passed to the engine's exposure-point call, so focus
     * and exposure share one point.
     */
    @Override
    public void manualFocus(float x, float y, int areaX, int areaY) {
        trackManager.setExposurePoint(x, y, areaX, areaY);
    }

    @Override
    public void setExposureCompensation(int value) {
        trackManager.setExposureCompensation(value);
    }

    /**
     * Together with getMinExposureCompensation, gives the range that callers of
     * setExposureCompensation are expected to stay within.
     */
    @Override
    public int getMaxExposureCompensation() {
        return trackManager.getMaxExposureCompensation();
    }

    @Override
    public int getMinExposureCompensation() {
        return trackManager.getMinExposureCompensation();
    }

    @Override
    public void setZoom(float ratio) {
        trackManager.setCameraZoomRatio(ratio);
    }

    @Override
    public List<Float> getZooms() {
        return trackManager.getZoomRanges();
    }

    @Override
    public void setMirror(boolean mirror) {
        trackManager.setCameraPreviewMirror(mirror);
    }

    @Override
    public void setPreviewEnabled(boolean previewEnabled) {
        trackManager.setPreviewEnabled(previewEnabled);
    }

    @Override
    public void setBeauty(QNBeautySetting option) {
        trackManager.setBeautySetting(option);
    }

    /**
     * The image becomes the engine's placeholder image rather than a frame pushed through this
     * track.
     */
    @Override
    public void pushImage(QNImage image) {
        trackManager.setPlaceholderImage(image);
    }

    @Override
    public void setWaterMark(QNVideoWaterMark qnVideoWaterMark) {
        trackManager.setWaterMark(qnVideoWaterMark);
    }

    @Override
    public void setCameraEventListener(QNCameraEventListener qnCameraEventListener) {
        trackManager.setCameraEventListener(qnCameraEventListener);
    }

    /**
     * Requires the track source to be a VideoCaptureSource, or a ClassCastException is thrown.
     */
    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        ((VideoCaptureSource) getTrackSource()).setVideoFrameListener(listener);
    }
}
