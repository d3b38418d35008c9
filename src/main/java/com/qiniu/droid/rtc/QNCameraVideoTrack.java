/*
 * Local video track fed by the device camera, adding capture control, flash, focus, exposure,
 * zoom, mirroring, preview, beauty, pushed images and a watermark on top of QNLocalVideoTrack.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.List;

public interface QNCameraVideoTrack extends QNLocalVideoTrack {
    void startCapture();

    void stopCapture();

    /**
     * Reports through the callback instead of a return value; onSwitched carries whether the front
     * camera is now used.
     */
    void switchCamera(QNCameraSwitchResultCallback callback);

    boolean turnLightOn();

    boolean turnLightOff();

    void manualFocus(float x, float y, int areaX, int areaY);

    void setExposureCompensation(int value);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    void setZoom(float ratio);

    List<Float> getZooms();

    void setMirror(boolean mirror);

    void setPreviewEnabled(boolean previewEnabled);

    void setBeauty(QNBeautySetting beautySetting);

    void pushImage(QNImage image);

    void setWaterMark(QNVideoWaterMark waterMark);

    void setCameraEventListener(QNCameraEventListener listener);
}
