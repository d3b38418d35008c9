/*
 * Tests video tracks on an engine that each test gets from QNRTC.init and destroys afterwards.
 * Custom frames are pushed by hand and checked where they arrive: webrtc sinks, QNSurfaceView and
 * QNTextureView, and YUV frame listeners. Camera tests register shadow cameras with zoom and flash
 * parameters. They then drive CameraCapturer.onPreviewFrame directly to follow frames through
 * beauty, watermark, preview and encoder scaling. Tests that need a second user use a TestRoom.
 * SEI sending is counted by reaching the engine's publishing PeerConnection through reflection and
 * reading its stats.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.qiniu.droid.rtc.base.LocalTrackBase;
import com.qiniu.droid.rtc.capture.CameraCapturer;
import com.qiniu.droid.rtc.capture.external.ExternalVideoCapturer;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.source.VideoCaptureSource;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.transport.Transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.JavaI420Buffer;
import org.webrtc.NV21Buffer;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.VideoFrame;
import org.webrtc.VideoTrack;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoTrackTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private RtcEngine engine;

    @Before
    public void setUp() {
        // Each test starts from its own init, and tearDown destroys the engine taken here.
        QNRTC.init(app, null, null);
        engine = QNRTC.getEngine();
    }

    @After
    public void tearDown() {
        engine.destroy();
    }

    /**
     * Builds a 4x2 frame. In NV21 that is 4*2*3/2 = 12 bytes: 8 luma bytes followed by 4
     * interleaved V/U bytes. This matches the length of NV21 below.
     */
    static QNVideoFrame nv21Frame(byte[] data, long ts) {
        QNVideoFrame frame = new QNVideoFrame();
        frame.buffer = data;
        frame.width = 4;
        frame.height = 2;
        frame.timestampNs = ts;
        return frame;
    }

    /**
     * Records a copy of each YUV frame, so later writes into the delivered array cannot change
     * what the test recorded. Texture frames are ignored and return 0.
     */
    static QNVideoFrameListener listener(List<byte[]> got) {
        return new QNVideoFrameListener() {
            @Override
            public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int w, int h, int rotation, long ts) {
                got.add(data.clone());
            }

            @Override
            public int onTextureFrameAvailable(int id, QNVideoFrameType type, int w, int h, int rotation, long ts, float[] m) {
                return 0;
            }
        };
    }

    /**
     * Only valid for frames whose buffer is an NV21Buffer. The texture path below yields an I420
     * buffer instead.
     */
    private static byte[] bytes(VideoFrame frame) {
        return ((NV21Buffer) frame.getBuffer()).getData().clone();
    }

    /**
     * Twelve bytes, one 4x2 NV21 frame: Y = 10..80, then VU pairs 90,100 and 110,120.
     */
    static final byte[] NV21 = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120};

    @Test
    public void customTrackFramesReachTheTrackSinks() {
        QNCustomVideoTrack track = engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("c"));
        List<VideoFrame> got = new ArrayList<>();
        ((VideoTrack) ((LocalTrackBase) track).getMediaTrack()).addSink(got::add);
        track.pushVideoFrame(nv21Frame(NV21, 5000));
        // A second way in: the engine routes a frame to a track by its ID.
        engine.pushVideoFrame(track.getTrackID(), nv21Frame(new byte[]{9, 9, 9, 9, 9, 9, 9, 9, 1, 2, 3, 4}, 6000));
        // A frame with no byte buffer but an OES texture. It is still accepted and arrives as an
        // I420 buffer 4 wide, keeping its 7000 timestamp.
        QNVideoFrame texture = nv21Frame(null, 7000);
        texture.texture = new QNTexture();
        texture.texture.type = QNTexture.TextureType.OES;
        texture.texture.transformMatrix = new float[16];
        texture.texture.handler = new Handler(Looper.getMainLooper());
        track.pushVideoFrame(texture);
        // An unknown track ID and a frame with neither bytes nor texture are both dropped. That
        // leaves 3 frames in the sink.
        engine.pushVideoFrame("unknown", nv21Frame(NV21, 8000));
        track.pushVideoFrame(nv21Frame(null, 8000));

        assertEquals(3, got.size());
        assertArrayEquals(NV21, bytes(got.get(0)));
        assertEquals(9, bytes(got.get(1))[0]);
        assertEquals(4, ((VideoFrame.I420Buffer) got.get(2).getBuffer()).getWidth());
        assertEquals(7000, got.get(2).getTimestampNs());

        // once a frame comes without a timestamp, every frame is stamped with the clock
        track.pushVideoFrame(nv21Frame(NV21, 0));
        track.pushVideoFrame(nv21Frame(NV21, 9000));
        // Index 3 is the zero-timestamp frame, so index 4 is the frame sent with 9000. Its stamp
        // is replaced by elapsedRealtime in milliseconds times 1,000,000 to give nanoseconds.
        // Robolectric's clock does not advance between these calls.
        assertEquals(SystemClock.elapsedRealtime() * 1000000, got.get(4).getTimestampNs());
    }

    @Test
    public void localTrackRendersIntoSurfaceAndTextureViews() {
        QNCustomVideoTrack track = engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("c"));
        QNSurfaceView surface = new QNSurfaceView(app);
        QNTextureView texture = new QNTextureView(app);
        track.play(surface);
        track.pushVideoFrame(nv21Frame(NV21, 1000));
        assertArrayEquals(NV21, bytes(surface.getLastFrame()));
        // Playing into a second view moves output there. The surface view keeps its last frame,
        // whose first byte is still 10.
        track.play(texture);
        track.pushVideoFrame(nv21Frame(new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2}, 2000));
        assertEquals(1, bytes(texture.getLastFrame())[0]);
        assertEquals(10, bytes(surface.getLastFrame())[0]);
        // play(null) detaches rendering, so the texture view still shows the frame whose first
        // byte is 1.
        track.play(null);
        track.pushVideoFrame(nv21Frame(NV21, 3000));
        assertEquals(1, bytes(texture.getLastFrame())[0]);
    }

    @Test
    public void frameListenerGetsNv21AndI420ConvertedToNv21() {
        QNCustomVideoTrack track = engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("c"));
        List<byte[]> got = new ArrayList<>();
        track.setVideoFrameListener(listener(got));
        track.pushVideoFrame(nv21Frame(NV21, 1000));
        JavaI420Buffer i420 = JavaI420Buffer.allocate(4, 2);
        i420.getDataY().put(new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        i420.getDataU().put(new byte[]{20, 21});
        i420.getDataV().put(new byte[]{30, 31});
        // Goes under pushVideoFrame and hands an I420 frame straight to the track's external
        // capturer. This exercises the conversion path.
        VideoCaptureSource source = (VideoCaptureSource) ((LocalTrackBase) track).getTrackSource();
        ((ExternalVideoCapturer) source.getVideoCapturer()).deliverFrame(new VideoFrame(i420, 0, 2000));
        assertEquals(2, got.size());
        assertArrayEquals(NV21, got.get(0));
        // The I420 planes Y=1..8, U=20,21 and V=30,31 become NV21: Y unchanged, then V and U
        // interleaved as 30,20,31,21.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21}, got.get(1));
    }

    /** Robolectric keeps one parameters object per camera id. */
    private static Camera.Parameters cameraParameters(int id) {
        // The camera is released right away. The returned parameters stay usable because
        // Robolectric keeps one object per id, so later writes by the track show up in it.
        Camera camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        camera.release();
        return params;
    }

    /**
     * Registers a camera with the given facing and gives it zoom steps of 100, 150 and 200
     * (indexes 0 to max-zoom 2) and off/torch flash modes. The light and zoom controls need these.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
        Camera.Parameters params = cameraParameters(id);
        params.set("zoom-supported", "true");
        params.set("max-zoom", "2");
        params.set("zoom-ratios", "100,150,200");
        params.set("flash-mode-values", "off,torch");
    }

    private static QNCameraEventListener events(List<String> events) {
        return new QNCameraEventListener() {
            public void onCaptureStarted() {
                events.add("started");
            }

            public void onCaptureStopped() {
                events.add("stopped");
            }

            public void onError(String errorMessage) {
                events.add("error");
            }
        };
    }

    /**
     * 320x240 at 15 fps. manualFocus and the preview buffer sizes in the tests below assume this
     * size.
     */
    private QNCameraVideoTrack cameraTrack() {
        return engine.createCameraVideoTrack(new QNCameraVideoTrackConfig("cam")
                .setVideoCaptureConfig(new QNVideoCaptureConfig(320, 240, 15)));
    }

    @Test
    public void cameraControlsChangeTheCameraParameters() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        QNCameraVideoTrack track = cameraTrack();
        // Of the two cameras, the track opens the front one, id 1, first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        List<String> events = new ArrayList<>();
        track.setCameraEventListener(events(events));
        track.stopCapture();
        track.startCapture();
        track.switchCamera(new QNCameraSwitchResultCallback() {
            public void onSwitched(boolean isFrontCamera) {
                events.add("front " + isFrontCamera);
            }

            public void onError(String errorMessage) {
                events.add(errorMessage);
            }
        });
        // Each listener call lands in the same list, so stop, start and the switch to the back
        // camera are recorded in order.
        assertEquals(Arrays.asList("stopped", "started", "front false"), events);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The same parameters object the track now writes to, because camera 0 is the one open
        // after the switch.
        Camera.Parameters params = cameraParameters(0);

        assertTrue(track.turnLightOn());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
        assertTrue(track.turnLightOff());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        track.manualFocus(160, 120, 320, 240);
        // The middle of the 320x240 view maps to the centre of the camera API's -1000..1000 focus
        // space. The area is a 200-wide square, from -100 to 100 on each axis.
        assertEquals(new Rect(-100, -100, 100, 100), params.getFocusAreas().get(0).rect);
        assertEquals(6, track.getMaxExposureCompensation());
        assertEquals(-6, track.getMinExposureCompensation());
        track.setExposureCompensation(2);
        assertEquals(2, params.getExposureCompensation());
        // -9 is below the minimum of -6, so the value is clamped to -6 rather than rejected.
        track.setExposureCompensation(-9);
        assertEquals(-6, params.getExposureCompensation());
        // The zoom-ratios percentages 100,150,200 are divided by 100.
        assertEquals(Arrays.asList(1f, 1.5f, 2f), track.getZooms());
        track.setZoom(1.6f);
        // 1.6 lands on index 1, the 1.5 ratio, not on 2.
        assertEquals(1, params.getZoom());
    }

    @Test
    public void cameraFramesPassBeautyAndWatermarkToPreviewAndListener() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        QNCameraVideoTrack track = cameraTrack();
        // The capturer is cast out of the track so that preview frames can be fed in by hand,
        // without a real camera callback.
        CameraCapturer capturer = (CameraCapturer) ((CameraVideoTrackImpl) track).getCapturer();
        QNSurfaceView view = new QNSurfaceView(app);
        track.play(view);
        List<byte[]> listened = new CopyOnWriteArrayList<>();
        track.setVideoFrameListener(listener(listened));
        track.setMirror(true);
        // Mirroring is done by flipping the view horizontally, not by changing the frame bytes.
        assertEquals(-1f, view.getScaleX(), 0);

        Bitmap white = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        track.setBeauty(new QNBeautySetting(1f));
        track.setWaterMark(new QNVideoWaterMark(white, 0, 0));
        // One 320x240 NV21 frame, 320*240*3/2 = 115200 bytes, all set to 100.
        byte[] data = new byte[320 * 240 * 3 / 2];
        Arrays.fill(data, (byte) 100);
        capturer.onPreviewFrame(data, null);
        TestRoom.await(() -> view.getLastFrame() != null, "camera frame in the view");
        byte[] shown = bytes(view.getLastFrame());
        // Byte 0 lies under the 2x2 white watermark at (0,0), so it shows 235, white in BT.601
        // video-range luma. Byte 2 is outside it and shows the beauty-processed 100 as 177.
        assertEquals(235, shown[0] & 0xff);
        assertEquals(177, shown[2] & 0xff);
        assertArrayEquals(shown, listened.get(0));

        // With preview off, the listener still gets the second, all-zero frame, but the view must
        // keep the earlier frame. The short idles let any late rendering arrive before the check.
        track.setPreviewEnabled(false);
        TestRoom.idle(100);
        capturer.onPreviewFrame(new byte[data.length], null);
        TestRoom.await(() -> listened.size() == 2, "second camera frame");
        TestRoom.idle(100);
        assertEquals(177, bytes(view.getLastFrame())[2] & 0xff);
        track.setPreviewEnabled(true);

        List<String> events = new ArrayList<>();
        track.setCameraEventListener(events(events));
        Bitmap black = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        black.eraseColor(Color.BLACK);
        // A pushed image replaces camera output. Black becomes 16, BT.601 video-range black. The
        // recorded events show that capture stops for the image and restarts when pushImage(null)
        // clears it.
        track.pushImage(new QNImage(black));
        assertEquals(16, bytes(view.getLastFrame())[0]);
        track.pushImage(null);
        assertEquals(Arrays.asList("stopped", "started"), events);
    }

    @Test
    public void cameraTrackIsSentAtTheEncoderSizeAndFrameRate() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // 352x288 has to be a supported preview size before the capture config can ask for it.
        shadowOf(cameraParameters(0)).addSupportedPreviewSize(352, 288);
        try (TestRoom room = new TestRoom("encoder")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            QNCameraVideoTrack camera = a.engine.createCameraVideoTrack(new QNCameraVideoTrackConfig("cam")
                    .setVideoCaptureConfig(new QNVideoCaptureConfig(352, 288, 20))
                    .setVideoEncoderConfig(new QNVideoEncoderConfig(176, 144, 10)));
            a.client.publish(camera);
            TestRoom.await(() -> b.has("subscribed alice 0 1"), "bob subscribed");
            List<byte[]> received = new CopyOnWriteArrayList<>();
            ((QNRemoteVideoTrack) b.remoteTracks.get(0)).setVideoFrameListener(listener(received));
            CameraCapturer capturer = (CameraCapturer) ((CameraVideoTrackImpl) camera).getCapturer();
            // Six frames 50 ms apart is 20 fps input. The 10 fps encoder setting lets half
            // through, giving 3.
            for (int i = 0; i < 6; i++) {
                capturer.onPreviewFrame(new byte[352 * 288 * 3 / 2], null);
                TestRoom.idle(50);
            }
            TestRoom.await(() -> received.size() == 3, "three frames at 10 fps");
            TestRoom.idle(100);
            assertEquals(3, received.size());
            // Frames arrive scaled to the encoder size, 176*144*3/2 = 38016 bytes, not the 352x288
            // capture size.
            assertEquals(176 * 144 * 3 / 2, received.get(2).length);

            Bitmap blue = Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888);
            blue.eraseColor(Color.BLUE);
            camera.pushImage(new QNImage(blue));
            // No camera frames follow, yet the image is sent more than once, so index 4 is a
            // repeat of it. The odd 7x5 bitmap is scaled to the encoder size.
            TestRoom.await(() -> received.size() > 4, "the image, twice");
            // 41 is the BT.601 video-range luma of pure blue: 16 + 0.098*255.
            assertEquals(41, received.get(4)[0]);
            assertEquals(176 * 144 * 3 / 2, received.get(4).length);
            camera.pushImage(null);
            // Each poll feeds one all-zero camera frame until the latest received frame starts
            // with 0. The pause after that confirms the image is no longer being sent.
            TestRoom.await(() -> {
                capturer.onPreviewFrame(new byte[352 * 288 * 3 / 2], null);
                return received.get(received.size() - 1)[0] == 0;
            }, "camera frames again");
            TestRoom.idle(300);
            assertEquals(0, received.get(received.size() - 1)[0]);
        }
    }

    @Test
    public void screenPermissionIsCheckedBothWaysBeforeCapture() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int code = QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE;
        // requestPermission starts the capture-permission activity for result, using the class's
        // request code.
        assertTrue(QNScreenVideoTrack.requestPermission(activity));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(code, request.requestCode);

        Intent data = new Intent();
        // Both a cancelled result and a wrong request code are refused, and the screen track
        // cannot be created until a matching RESULT_OK is recorded.
        assertFalse(QNScreenVideoTrack.checkActivityResult(code, Activity.RESULT_CANCELED, data));
        assertFalse(QNScreenVideoTrack.checkActivityResult(1, Activity.RESULT_OK, data));
        assertNull(engine.createScreenVideoTrack(new QNScreenVideoTrackConfig("s")));
        assertTrue(QNScreenVideoTrack.checkActivityResult(code, Activity.RESULT_OK, data));
        assertTrue(engine.createScreenVideoTrack(new QNScreenVideoTrackConfig("s")).isVideo());
    }

    /** SEI frames counted by the publishing peer connection of this engine. */
    private static long seiFramesSent(RtcEngine engine) {
        // A one-element array so the stats lambda can add to it. Its value is read as it stands
        // when getStats returns.
        long[] sent = {0};
        try {
            // pubPc on RtcEngine and pc on Transport are private, so reflection is the only way to
            // reach the publishing PeerConnection. If a field is missing, the test fails with an
            // AssertionError.
            Field pubPc = RtcEngine.class.getDeclaredField("pubPc");
            Field pc = Transport.class.getDeclaredField("pc");
            pubPc.setAccessible(true);
            pc.setAccessible(true);
            ((PeerConnection) pc.get(pubPc.get(engine))).getStats(report -> {
                for (RTCStats stats : report.getStatsMap().values()) {
                    // Only outbound RTP entries carry seiFramesSent, and each one is summed.
                    if ("outbound-rtp".equals(stats.getType())) {
                        sent[0] += (Long) stats.getMembers().get("seiFramesSent");
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return sent[0];
    }

    @Test
    public void remoteTrackRendersAndSeiGoesOutForVideoOnly() throws Exception {
        try (TestRoom room = new TestRoom("video")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            QNCustomVideoTrack video = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("v"));
            QNCustomAudioTrack audio = a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("a"));
            a.client.publish(video, audio);
            // One audio and one video track were published, so bob's subscription reports 1 and 1.
            TestRoom.await(() -> b.has("subscribed alice 1 1"), "bob subscribed");
            QNRemoteVideoTrack remote = (QNRemoteVideoTrack) b.remoteTracks.stream().filter(QNTrack::isVideo).findFirst().get();
            QNTextureView view = new QNTextureView(app);
            remote.play(view);
            video.pushVideoFrame(nv21Frame(NV21, 1000));
            assertArrayEquals(NV21, bytes(view.getLastFrame()));

            // The count 2 asks for the message to ride on two video frames.
            video.sendSEI("hello", 2);
            // SEI with an audio track is refused and logged under QNRTCEngine. It adds nothing, so
            // the total stays at the video track's 2.
            a.engine.sendSeiMessage(Arrays.asList(audio), "refused", 5);
            // Frames are pushed until the stats show both SEI frames. One more frame afterwards
            // must not raise the count, which proves the count limit holds.
            TestRoom.await(() -> {
                video.pushVideoFrame(nv21Frame(NV21, 2000));
                return seiFramesSent(a.engine) == 2;
            }, "SEI on two frames");
            video.pushVideoFrame(nv21Frame(NV21, 3000));
            assertEquals(2, seiFramesSent(a.engine));
            assertTrue(ShadowLog.getLogsForTag("QNRTCEngine").stream()
                    .anyMatch(log -> log.msg.startsWith("Can't send sei message with audio track")));
        }
    }
}
