/*
 * Runs one real-time room session on Android, from creating local tracks to rendering, publishing,
 * subscribing and live streaming. The constructor builds the audio renderer, the WebRTC
 * PeerConnectionFactory, the signal client, the room client and the media manager in that order,
 * because each later object takes an earlier one as input. Publish and subscribe calls go to
 * publish and subscribe transports that the room client creates on first use and that this class
 * drops when the room closes. Signal and room events come back through inner listener classes,
 * which update connectionState and post every EngineListener or QNLiveStreamingListener callback
 * to the main thread through mainHandler. destroy() releases everything in a fixed order, ending
 * with the EGL base, the factory and the reporters.
 */
package com.qiniu.droid.rtc.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.qiniu.droid.rtc.base.LocalTrackBase;
import com.qiniu.droid.rtc.capture.CameraCapturer;
import com.qiniu.droid.rtc.source.ImportedVideoTrackSource;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.http.HttpConfig;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.http.PeerFactories;
import com.qiniu.droid.rtc.model.TrackLayer;
import com.qiniu.droid.rtc.qos.EventReporter;
import com.qiniu.droid.rtc.internal.EngineListener;
import com.qiniu.droid.rtc.internal.TrackBuilder;
import com.qiniu.droid.rtc.renderer.audio.AudioConverter;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceListener;
import com.qiniu.droid.rtc.renderer.audio.AudioProcessor;
import com.qiniu.droid.rtc.renderer.audio.AudioRenderer;
import com.qiniu.droid.rtc.track2.RTCRoom;
import com.qiniu.droid.rtc.room.RoomCallback;
import com.qiniu.droid.rtc.room.TrackBuilderImpl;
import com.qiniu.droid.rtc.track2.RTCRemoteUser;
import com.qiniu.droid.rtc.track2.RemoteTrack;
import com.qiniu.droid.rtc.track2.TrackImpl;
import com.qiniu.droid.rtc.signal.SignalCallback;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalEventHandler;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.stats.StatsProvider;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.transport.PublishTransport;
import com.qiniu.droid.rtc.transport.SubscribeTransport;
import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleOptions;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNDirectLiveStreamingConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLiveStreamingErrorInfo;
import com.qiniu.droid.rtc.QNLiveStreamingListener;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingConfig;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingTrack;
import com.qiniu.droid.rtc.QNVideoCaptureConfig;
import com.qiniu.droid.rtc.QNVideoCaptureConfigPreset;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;

/**
 * Facade between the public API objects (QN* configs, tracks and listeners) and the internal room,
 * signal, transport and capture classes. Most public methods check their input and connection
 * state, resolve the given tracks to internal implementations, and then delegate.
 */
public class RtcEngine {

    private static final String TAG = "QNRTCEngine";

    /**
     * Holds the application context taken from the caller's context, so the engine and everything
     * built from it never keep a reference to an Activity.
     */
    private Context appContext;

    /**
     * Built once in the constructor and shared with the room client and the media manager.
     * destroy() releases it through PeerFactories.release().
     */
    private PeerConnectionFactory peerConnectionFactory;

    /**
     * Publish transport, null until getPubPc() first creates it for publish() or sendSeiMessage().
     * It is set back to null when the room closes and when the role switches to audience.
     * unpublish() and muteTracks() read this field directly, so they do nothing while it is null.
     */
    private PublishTransport pubPc;

    /**
     * Subscribe transport, created by getSubPc() on the first subscribe() and cleared when the
     * room closes. unsubscribe() and updateRemoteTrackProfile() only use an existing one.
     */
    private SubscribeTransport subPc;

    /**
     * Starts as DISCONNECTED. It changes through setConnectionState() from signal and room
     * callbacks, and directly in onKickedOut(). joinRoom() only proceeds from DISCONNECTED, and
     * publish, subscribe, messaging and live streaming need CONNECTED or RECONNECTED.
     */
    private QNConnectionState connectionState;

    /**
     * Never null after construction: a null setting passed to the constructor is replaced by a
     * default QNRTCSetting.
     */
    private QNRTCSetting rtcSetting;

    /**
     * Set only by createCameraVideoTrack(). startCameraCapture(), stopCameraCapture() and
     * setPlaceholderImage() check it for null. The other camera methods dereference it directly,
     * so they need a camera track to have been created first.
     */
    private CameraCapturer cameraCapturer;

    /**
     * Created before the peer connection factory, because the factory is built with this
     * renderer's audio device module. Remote audio tracks, pushed audio data and playout frame
     * listeners all go through it.
     */
    private AudioRenderer audioRenderer;

    private SignalClient signalClient;

    private RTCRoom roomClient;

    private MediaManager mediaManager;

    private QNSurfaceView localView;

    /**
     * Volatile because setAutoSubscribe() may run on any thread, while notifyRemotePublished()
     * reads the flag on the main thread. It defaults to true.
     */
    private volatile boolean autoSubscribe;

    /**
     * Every dispatch checks this for null. destroy() clears it, so notifications already posted to
     * the main thread are dropped once they run.
     */
    private EngineListener engineListener;

    /**
     * Created on demand by getAudioProcessor() from the audio renderer's format. It is stopped
     * when the room closes and is only released and cleared in destroy().
     */
    private AudioProcessor audioProcessor;

    /**
     * Capture size and frame rate used by startCameraCapture(). It stays at the 640x480 preset
     * until a camera track is created, and is then replaced with that track's capture config.
     */
    private QNVideoCaptureConfig captureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;

    /**
     * Its EGL context is shared by the peer connection factory, the media manager and every render
     * view set up here, so it is released only after those views.
     */
    private final EglBase eglBase;

    /**
     * Surface views set up by setRenderWindow(), kept so destroy() can release each one. The set
     * ignores a view added twice.
     */
    private Set<QNSurfaceView> surfaceViews;

    /**
     * Texture views set up by setRenderTextureWindow(), released and cleared in destroy().
     */
    private Set<QNTextureView> textureViews;

    // local tracks by their key
    private Map<String, LocalTrackBase> trackMap;

    /**
     * Token from the most recent joinRoom() call that passed the state check.
     */
    private String roomToken;

    private String userData;

    /**
     * Bound to the main looper. Every listener notification is posted here, so application
     * callbacks run on the main thread no matter which thread raised the event.
     */
    private final Handler mainHandler;

    /**
     * Attached to the camera capturer when a camera track is created. It also holds the beauty
     * setting and watermark, which can be set before any camera track exists.
     */
    private final VideoProcessor videoProcessor;

    /**
     * Used by pushAudioData() when pushed audio does not match the renderer's format. destroy()
     * releases it and sets it to null, after which pushAudioData() drops mismatched data.
     */
    private AudioConverter audioConverter;

    /**
     * The playout frame listener currently registered with the audio renderer, kept so it can be
     * removed when replaced or cleared.
     */
    private QNAudioFrameListener audioFrameListener;

    /**
     * Holds the start time of the current connect or reconnect attempt for reportJoinResult().
     */
    private JoinTimer joinTimer;

    private QNLiveStreamingListener liveStreamingListener;

    /**
     * Builds the whole engine graph in dependency order: audio renderer, then the factory, which
     * needs the renderer's device module and the EGL context, then the signal client, the room
     * client, which takes the factory and signal client, and the media manager. A null rtcSetting
     * falls back to defaults. Auto-subscribe starts enabled and the connection starts
     * DISCONNECTED.
     */
    public RtcEngine(Context context, QNRTCSetting rtcSetting, EngineListener listener) {
        this.connectionState = QNConnectionState.DISCONNECTED;
        this.surfaceViews = new HashSet<>();
        this.textureViews = new HashSet<>();
        this.eglBase = EglBase.create();
        this.trackMap = new HashMap<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.appContext = context.getApplicationContext();
        this.videoProcessor = new VideoProcessor(appContext);
        this.videoProcessor.setBeautySetting(null);

        if (rtcSetting != null) {
            this.rtcSetting = rtcSetting;
        } else {
            this.rtcSetting = new QNRTCSetting();
        }

        setEngineListener(listener);

        this.joinTimer = new JoinTimer();

        autoSubscribe = true;

        // The HTTP config, event reporter and file log helper are initialised before the default
        // settings are reported. The HTTP config is initialised only around this step and released
        // right after it.
        HttpConfig.getInstance().init(appContext);
        EventReporter.getInstance().init(appContext);
        QNFileLogHelper.getInstance().init(appContext);
        EventReporter.getInstance().reportDefaultSetting(this.rtcSetting.toJsonObjectForSetting());
        HttpConfig.getInstance().release();

        // Must run before the factory is created, because the next call reads
        // audioRenderer.getAudioDeviceModule().
        initAudioRenderer(appContext);

        // LogListener receives the factory's WebRTC log output and sends it to logcat and to the
        // file log helper.
        peerConnectionFactory = PeerFactories.create(
                appContext,
                new LogListener(),
                audioRenderer.getAudioDeviceModule(),
                getEglContext(),
                this.rtcSetting);

        // The same SignalClient instance is passed to the room client below and used here for the
        // live streaming stop and update requests.
        signalClient = new SignalClient(new SignalListener());
        roomClient = new RTCRoom(appContext, this.rtcSetting, new RoomCallbackImpl(), peerConnectionFactory, signalClient);

        // SignalErrorListener routes the media manager's errors into notifyError(), so they reach
        // the EventReporter and the EngineListener like room errors do.
        mediaManager = new MediaManager(appContext,
                getEglContext(),
                peerConnectionFactory,
                audioRenderer,
                this.rtcSetting,
                new SignalErrorListener());

        audioConverter = new AudioConverter();
    }

    private EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    /**
     * Creates the publish transport on first use and caches it. If the room client returns null,
     * the next call tries again, and callers treat null as a failure.
     */
    private PublishTransport getPubPc() {
        if (pubPc == null) {
            pubPc = roomClient.createPublishTransport();
        }

        return pubPc;
    }

    /**
     * Creates the subscribe transport on first use and caches it. Callers handle a null result by
     * logging and returning.
     */
    private SubscribeTransport getSubPc() {
        if (subPc == null) {
            subPc = roomClient.createSubscribeTransport();
        }

        return subPc;
    }

    /**
     * Returns a new builder on each call, bound to this engine, its settings, the media manager
     * and the room client. The create*Track methods all start from it.
     */
    public TrackBuilder newTrackBuilder() {
        return new TrackBuilderImpl(this, rtcSetting, mediaManager, roomClient);
    }

    /**
     * 创建本地麦克风音频 Track
     * <p>
     * Create one microphone audio track for local
     *
     * @param config 麦克风音频 track 配置参数
     *               <p>
     *               Config of microphone audio track
     * @return 麦克风音频 Track 对象，如果已经存在还没 destroy 的音频或者创建失败，那么返回 null
     * <p>
     * microphone audio Track, if an audio track that is not destroyed already exists, or fail to create, return null
     */
    public QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        if (roomClient.getLocalTracks() != null) {
            for (QNTrack track : roomClient.getLocalTracks()) {
                if (track.isAudio()) {
                    Logger.error(TAG, "Can not create duplicated audio track !");
                    return null;
                }
            }
        }

        EventReporter.getInstance().reportCreateMicrophoneTrack(config);
        return ((TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.AUDIO_MICROPHONE)
                .setAudioQuality(config.getAudioQuality())
                .setCommunicationMode(config.isCommunicationModeOn())
                .setLocalTrack(true)
                .setTag(config.getTag()))
                .buildMicrophoneTrack();
    }

    /**
     * 创建本地自定义的音频 Track
     * <p>
     * Create one custom audio track for local
     *
     * @param config 自定义音频 track 配置参数
     *               <p>
     *               Config of custom audio track
     * @return 自定义音频 Track 对象, 如果已经存在还没 destroy 的音频或者创建失败，那么返回 null
     * <p>
     * custom audio Track, if an audio track that is not destroyed already exists, or fail to create, return null
     */
    public QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        if (roomClient.getLocalTracks() != null) {
            for (QNTrack track : roomClient.getLocalTracks()) {
                if (track.isAudio()) {
                    Logger.error(TAG, "Can not create duplicated audio track !");
                    return null;
                }
            }
        }

        EventReporter.getInstance().reportCreateCustomTrack(config);
        return ((TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.AUDIO_EXTERNAL)
                .setAudioQuality(config.getAudioQuality())
                .setExternalSource(true)
                .setTag(config.getTag()))
                .buildCustomAudioTrack();
    }

    /**
     * 创建本地摄像头视频 Track
     * <p>
     * Create one camera video track for local
     *
     * @param config 摄像头视频 track 配置参数
     *               <p>
     *               Config of camera video track
     * @return 摄像头视频 Track 对象
     * <p>
     * camera video track
     */
    public QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        QNCameraVideoTrack cameraVideoTrack = ((TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.VIDEO_CAMERA)
                .setCameraFacing(config.getCameraFacing())
                .setVideoCaptureConfig(config.getVideoCaptureConfig())
                .setVideoEncoderConfig(config.getVideoEncoderConfig())
                .setMultiProfileEnabled(config.isMultiProfileEnabled())
                .setLocalTrack(true)
                .setTag(config.getTag()))
                .buildCameraTrack();

        captureConfig = config.getVideoCaptureConfig();
        cameraCapturer = (CameraCapturer) ((CameraVideoTrackImpl) cameraVideoTrack).getCapturer();
        // Attaching the shared video processor here is what lets setBeautySetting() and
        // setWaterMark() act on camera frames.
        cameraCapturer.setVideoProcessor(videoProcessor);
        return cameraVideoTrack;
    }

    /**
     * 创建本地屏幕共享视频 Track
     * <p>
     * Create one screen video track for local
     *
     * @param config 屏幕共享视频 track 配置参数
     *               <p>
     *               Config of screen video track
     * @return 屏幕共享视频 Track 对象
     * <p>
     * screen video track
     */
    public QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return ((TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.VIDEO_SCREEN)
                .setVideoEncoderConfig(config.getVideoEncoderConfig())
                .setMultiProfileEnabled(config.isMultiProfileEnabled())
                .setTag(config.getTag()))
                .buildScreenTrack();
    }

    /**
     * 创建本地自定义视频 Track
     * <p>
     * Create one custom video track for local
     *
     * @param config 自定义视频 track 配置参数
     *               <p>
     *               Config of custom video track
     * @return 自定义视频 Track 对象
     * <p>
     * custom video track
     */
    public QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return ((TrackBuilderImpl) newTrackBuilder()
                .setSourceType(QNSourceType.VIDEO_EXTERNAL)
                .setVideoEncoderConfig(config.getVideoEncoderConfig())
                .setMultiProfileEnabled(config.isMultiProfileEnabled())
                .setTag(config.getTag()))
                .buildCustomVideoTrack();
    }

    /**
     * 销毁 Track
     * <p>
     * destroy Track
     *
     * @param track 待销毁的本地 Track
     *              <p>
     *              local Track to be destroyed
     */
    public void destroyTrack(QNTrack track) {
        // only support local track
        if (track instanceof LocalTrackBase) {
            roomClient.removeLocalTrack((LocalTrackBase) track);
        } else {
            Logger.debug(TAG, "destroyTrack(), dummy param");
        }
    }

    /**
     * 设置自动 subscribe 远端的 track
     * <p>
     * set to auto subscribe remote tracks
     *
     * @param autoSubscribe 是否自动 subscribe 远端的 track
     *                      <p>
     *                      whether auto subscribe remote tracks
     */
    public void setAutoSubscribe(boolean autoSubscribe) {
        this.autoSubscribe = autoSubscribe;
    }

    /**
     * Dereferences the capturer directly, so a camera track must exist first.
     */
    public void setCameraEventListener(QNCameraEventListener cameraEventListener) {
        cameraCapturer.setCameraEventListener(cameraEventListener);
    }

    /**
     * Clears any placeholder image first, then starts capture with captureConfig. With the default
     * preset that is 640x480 at the preset's frame rate. It does nothing when no camera track was
     * created.
     */
    public void startCameraCapture() {
        Logger.info(TAG, "startCameraCapture()");
        if (cameraCapturer != null) {
            cameraCapturer.setPlaceholderImage(null);
            cameraCapturer.startCapture(captureConfig.getWidth(), captureConfig.getHeight(), captureConfig.getFrameRate());
        }
    }

    /**
     * Does nothing when no camera track was created. setPlaceholderImage() also calls it when an
     * image is set.
     */
    public void stopCameraCapture() {
        Logger.info(TAG, "stopCameraCapture()");
        if (cameraCapturer != null) {
            cameraCapturer.stopCapture();
        }
    }

    /**
     * 用以渲染 track 的画面
     * <p>
     * SurfaceViews to render track's frames
     *
     * @param track Track 对象，可以是本地的，也可以是远端的
     *              Track, can be either local or remote Track
     * @param view  用以渲染 track 画面的 SurfaceView
     *              SurfaceView to render track's frames
     */
    public void setRenderWindow(QNTrack track, QNSurfaceView view) {
        Logger.info(TAG, "setRenderWindow()");

        if (track == null) {
            Logger.debug(TAG, "skip setRenderWindow, dummy param");
            return;
        }

        if (!track.isVideo()) {
            Logger.debug(TAG, "skip setRenderWindow for audio track");
            return;
        }

        if (track instanceof TrackImpl) {
            if (view != null) {
                view.init(getEglContext(), null);
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                surfaceViews.add(view);
            }

            // Checked inside the TrackImpl branch, so a camera track goes to the capturer instead
            // of setVideoSink().
            if (track instanceof QNCameraVideoTrack) {
                cameraCapturer.setRenderWindow(view);
            } else {
                ((TrackImpl) track).setVideoSink(view);
            }
        } else {
            // impossible
            Logger.debug(TAG, "skip setRenderWindow, invalidate track, it seems impossible, just add log in case.");
        }
    }

    /**
     * 用以渲染 track 的画面
     * <p>
     * TextureView to render track's frames
     *
     * @param track Track 对象，可以是本地的，也可以是远端的
     *              Track, can be either local or remote Track
     * @param view  用以渲染 track 画面的 TextureView
     *              TextureView to render track's frames
     */
    public void setRenderTextureWindow(QNTrack track, QNTextureView view) {
        Logger.info(TAG, "setRenderTextureWindow()");

        if (track == null) {
            Logger.debug(TAG, "skip setRenderTextureWindow, dummy param");
            return;
        }

        if (!track.isVideo()) {
            Logger.debug(TAG, "skip setRenderTextureWindow for audio track");
            return;
        }

        if (track instanceof TrackImpl) {
            if (view != null) {
                view.init(getEglContext(), null);
                view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                textureViews.add(view);
            }

            if (track instanceof QNCameraVideoTrack) {
                cameraCapturer.setRenderTextureWindow(view);
            } else {
                ((TrackImpl) track).setVideoSink(view);
            }
        } else {
            // impossible
            Logger.debug(TAG, "skip setRenderTextureWindow, invalidate track, it seems impossible, just add log in case.");
        }
    }

    public float getAudioLevel() {
        return audioRenderer.getAudioLevel();
    }

    public void setEngineListener(EngineListener engineListener) {
        this.engineListener = engineListener;
    }


    public QNConnectionState getConnectionState() {
        return connectionState;
    }

    /**
     * Both CONNECTED and RECONNECTED count as connected. The guards in publish, subscribe,
     * messaging and live streaming all use this.
     */
    private boolean isConnected() {
        return connectionState == QNConnectionState.CONNECTED
                || connectionState == QNConnectionState.RECONNECTED;
    }


    /**
     * 加入房间
     * <p>
     * join room
     *
     * @param roomToken 房间 Token
     *                  <p>
     *                  room token
     * @param userData  用户数据
     *                  <p>
     *                  user data
     */
    public void joinRoom(String roomToken, String userData) {
        Logger.info(TAG, "join()");
        if (connectionState != QNConnectionState.DISCONNECTED) {
            // Can't join room when connection state is not disconnected.
            Logger.error(TAG, "join room when room connection state is " + connectionState.name());
            return;
        }

        this.roomToken = roomToken;
        this.userData = userData;

        roomClient.joinRoom(roomToken, userData);
    }


    /**
     * 将 Track 列表发布到房间中
     * <p>
     * Publish the given Tracks to the room
     *
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void publish(List<QNLocalTrack> trackList) {
        // Same as the two-argument form with no result callback, so failures are only logged.
        publish(null, trackList);
    }


    /**
     * 将特定的 Track 发布到房间中
     * <p>
     * Publish a specific Track to the room
     *
     * @param callback  发布结果回调
     *                  <p>
     *                  publish result callback
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void publish(QNPublishResultCallback callback, List<QNLocalTrack> trackList) {
        Logger.info(TAG, "publish()");

        if (!isConnected()) {
            Logger.error(TAG, "Please invoke joinRoom() first ! " +
                    "Can't publish tracks when room is not connected");
            if (callback != null) {
                callback.onError(21002,
                        "Can't publish tracks when connection state is not connected");
            }
            return;
        }

        if (trackList == null || trackList.isEmpty()) {
            Logger.debug(TAG, "publish(), trackList null or empty!");
            if (callback != null) {
                callback.onError(10053, "TrackList null or empty!");
            }
            return;
        }

        List<LocalTrackBase> impls = new ArrayList<>();
        for (QNLocalTrack item : trackList) {
            if (!(item instanceof LocalTrackBase)) {
                continue;
            }

            impls.add((LocalTrackBase) item);
        }

        // The transport is created only after the input checks pass, so a rejected call never
        // creates one.
        PublishTransport publishPc = getPubPc();
        if (publishPc == null) {
            Logger.error(TAG, "publish(), fail to create pub-pc!");
            if (callback != null) {
                callback.onError(21005, "Fail to create pub-pc!");
            }
            return;
        }

        publishPc.publish(impls, "User", callback);
    }

    /**
     * 取消发布特定的 Track
     * <p>
     * Unpublish the specified Tracks
     *
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void unpublish(QNLocalTrack... trackList) {
        // Wraps the varargs in a new ArrayList and delegates to the list form.
        unpublish(new ArrayList<>(Arrays.asList(trackList)));
    }


    /**
     * 取消发布特定的 Track 到房间中
     * <p>
     * Cancel releasing the specified Track to the room
     *
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void unpublish(List<QNLocalTrack> trackList) {
        Logger.info(TAG, "unpublish()");

        if (trackList == null || trackList.isEmpty()) {
            Logger.debug(TAG, "unpublish(), trackList null or empty!");
            return;
        }

        List<LocalTrackBase> impls = new ArrayList<>();
        for (QNLocalTrack item : trackList) {
            if (item == null) {
                continue;
            }

            if (TextUtils.isEmpty(item.getTrackID())) {
                Logger.debug(TAG, "unpublish(), skip item, it's trackId null or empty!");
                continue;
            }

            LocalTrackBase localTrack = roomClient.getLocalTrack(item.getTrackID());
            if (localTrack != null) {
                impls.add(localTrack);
            } else {
                Logger.debug(TAG, "unpublish(), can't find related track, id : "
                        + item.getTrackID());
            }
        }

        // Reads the field instead of calling getPubPc(), so unpublishing before any publish
        // returns without creating a transport.
        PublishTransport publishPc = pubPc;
        if (publishPc == null) {
            Logger.error(TAG, "unpublish(), fail to get pub-pc!");
            return;
        }

        publishPc.unpublish(impls, "User");
    }

    /**
     * Local track objects are used as given, and any other track is looked up by its ID. Tracks
     * that resolve to nothing are logged and skipped. The call needs an existing publish transport
     * and does nothing without one.
     */
    public void muteTracks(List<? extends QNTrack> trackList) {
        Logger.info(TAG, "muteTracks()");

        if (trackList == null || trackList.isEmpty()) {
            Logger.debug(TAG, "unPublishTracks, trackList null or empty!");
            return;
        }

        List<LocalTrackBase> impls = new ArrayList<>();
        for (QNTrack item : trackList) {
            LocalTrackBase localTrack = null;
            if (item instanceof LocalTrackBase) {
                localTrack = (LocalTrackBase) item;
            } else {
                localTrack = roomClient.getLocalTrack(item.getTrackID());
            }

            if (localTrack != null) {
                impls.add(localTrack);
            } else {
                Logger.debug(TAG, "muteTracks, can't find track, id : "
                        + item.getTrackID());
            }
        }

        PublishTransport publishPc = pubPc;
        if (publishPc == null) {
            Logger.error(TAG, "muteTracks(), fail to get pub-pc!");
            return;
        }
        publishPc.mute(impls);
    }

    /**
     * 订阅特定的 Track
     * <p>
     * Subscribe to the specified Track
     *
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void subscribe(QNRemoteTrack... trackList) {
        // Wraps the varargs in a new ArrayList and delegates to the list form.
        subscribe(new ArrayList<>(Arrays.asList(trackList)));
    }


    /**
     * 订阅特定的 Track
     * <p>
     * Subscribe to the specified Track
     *
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void subscribe(List<QNRemoteTrack> trackList) {
        Logger.info(TAG, "subscribe()");

        if (!isConnected()) {
            Logger.error(TAG, "Please invoke joinRoom() first ! " +
                    "Can't subscribe when room is not connected");
            return;
        }

        if (trackList == null || trackList.isEmpty()) {
            Logger.debug(TAG, "subscribe, trackList null or empty!");
            return;
        }

        List<RemoteTrack> impls = new ArrayList<>();
        for (QNRemoteTrack item : trackList) {
            RemoteTrack remoteTrack = null;
            if (item instanceof RemoteTrack) {
                remoteTrack = (RemoteTrack) item;
            } else {
                String userId = item.getUserID();
                String trackId = item.getTrackID();
                RTCRemoteUser remoteUser = roomClient.getRemoteUserById(userId);
                if (remoteUser != null) {
                    remoteTrack = remoteUser.findTrack(trackId);
                }
            }

            if (remoteTrack != null) {
                impls.add(remoteTrack);
            } else {
                Logger.debug(TAG, "subscribe, can't find track, id : "
                        + item.getTrackID());
            }
        }

        SubscribeTransport subscribePc = getSubPc();
        if (subscribePc == null) {
            Logger.error(TAG, "subscribe(), fail to create sub-pc!");
            return;
        }

        subscribePc.subscribe(impls, "User");
    }


    /**
     * 取消订阅特定的 Track
     * <p>
     * Unsubscribe to a specific Track
     *
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void unsubscribe(QNRemoteTrack... trackList) {
        // Wraps the varargs in a new ArrayList and delegates to the list form.
        unsubscribe(new ArrayList<>(Arrays.asList(trackList)));
    }


    /**
     * 取消订阅特定的 Track
     * <p>
     * Unsubscribe to a specific Track
     *
     * @param trackList Track 列表
     *                  <p>
     *                  Track List
     */
    public void unsubscribe(List<QNRemoteTrack> trackList) {
        Logger.info(TAG, "unsubscribe()");

        if (!isConnected()) {
            Logger.error(TAG, "Please invoke joinRoom() first ! " +
                    "Can't unsubscribe when room is not connected");
            return;
        }

        if (trackList == null || trackList.isEmpty()) {
            Logger.debug(TAG, "unsubscribe(), trackList null or empty!");
            return;
        }

        List<RemoteTrack> impls = new ArrayList<>();
        for (QNRemoteTrack item : trackList) {
            RemoteTrack remoteTrack = null;
            if (item instanceof RemoteTrack) {
                remoteTrack = (RemoteTrack) item;
            } else {
                String userId = item.getUserID();
                String trackId = item.getTrackID();
                RTCRemoteUser remoteUser = roomClient.getRemoteUserById(userId);
                if (remoteUser != null) {
                    remoteTrack = remoteUser.findTrack(trackId);
                }
            }

            if (remoteTrack != null) {
                impls.add(remoteTrack);
            } else {
                Logger.debug(TAG, "unsubscribe(), can't find track, id : "
                        + item.getTrackID());
            }
        }

        SubscribeTransport subscribePc = subPc;
        if (subscribePc == null) {
            Logger.error(TAG, "unsubscribe(), fail to get sub-pc!");
            return;
        }

        subscribePc.unsubscribe(impls, "User");
    }


    /**
     * 离开房间
     * <p>
     * leave room
     */
    public void leaveRoom() {
        roomClient.leaveRoom(0);
    }


    /**
     * 获取房间内所有的 tracks
     * <p>
     * Get all tracks in room
     *
     * @return 房间内所有的 tracks
     * <p>
     * Room all tracks
     */
    public List<QNTrack> getAllTracks() {
        return roomClient.getPublishedTracks();
    }

    /**
     * 通过 userId 获取用户
     *
     * @param userId 用户 Id
     *               <p>
     *               user Id
     * @return userId 对应的用户
     * <p>
     * Get user
     */
    public QNRemoteUser getRemoteUser(String userId) {
        // Returns whatever the room client's lookup gives for this ID.
        return roomClient.findRemoteUser(userId);
    }


    /**
     * 获取远端用户
     * <p>
     * Get remote users
     *
     * @return 远端用户列表
     * <p>
     * Remote users list
     */
    public List<QNRemoteUser> getRemoteUsers() {
        return roomClient.getRemoteUsers();
    }

    /**
     * 对前后置摄像头进行切换，需要本地有摄像头 Track
     * <p>
     * To switch the front and rear camera, you need to have a camera track locally
     *
     * @param callback 前后置摄像头切换回调
     *                 <p>
     *                 front and rear camera switch callback
     */
    public void switchCamera(final QNCameraSwitchResultCallback callback) {
        // Delegates to the capturer without a null check, so createCameraVideoTrack() must have
        // run. The result is reported through the callback.
        cameraCapturer.switchCamera(callback);
    }

    /**
     * This and the camera getters and setters below all delegate to cameraCapturer without a null
     * check, so they need a camera track.
     */
    public boolean isFlashSupported() {
        return cameraCapturer.isFlashSupported();
    }

    public boolean isFocusSupported() {
        return cameraCapturer.isFocusSupported();
    }

    /**
     * 将特定范围内的点调焦到最中央，需要本地有摄像头 Track
     * <p>
     * Will point to a specific range of points to focus to the very center, need to have a camera Track locally
     *
     * @param touchPointX 手指触摸焦点 x 坐标
     *                    <p>
     *                    Finger touch focus x coordinates
     * @param touchPointY 手指触摸焦点 y 坐标
     *                    <p>
     *                    Finger touch focus y coordinates
     * @param maxWidth    手指触摸范围最大宽度
     *                    <p>
     *                    Finger touch range of maximum width
     * @param maxHeight   手指触摸范围最大高度
     *                    <p>
     *                    Finger touch range of maximum height
     */
    public void setExposurePoint(float touchPointX, float touchPointY, int maxWidth, int maxHeight) {
        // The touch point and the maximum width and height are passed unchanged to the capturer,
        // which converts them.
        cameraCapturer.setExposurePoint(touchPointX, touchPointY, maxWidth, maxHeight);
    }

    /**
     * 设置摄像头放大倍数，需要本地有摄像头 Track
     * <p>
     * To set the camera magnification, you need to have a camera track locally
     *
     * @param cameraZoom 摄像头放大倍数
     *                   <p>
     *                   camera magnification
     */
    public void setCameraZoom(int cameraZoom) {
        cameraCapturer.setCameraZoom(cameraZoom);
    }

    public int getMaxCameraZoom() {
        return cameraCapturer.getMaxCameraZoom();
    }

    public int getMinCameraZoom() {
        return cameraCapturer.getMinCameraZoom();
    }

    public void setExposureCompensation(float value) {
        cameraCapturer.setExposureCompensation(value);
    }

    public List<Float> getZoomRanges() {
        return cameraCapturer.getZoomRanges();
    }

    public void setCameraTorch(boolean enable) {
        cameraCapturer.setCameraTorch(enable);
    }

    public int getMaxExposureCompensation() {
        return cameraCapturer.getMaxExposureCompensation();
    }

    public int getMinExposureCompensation() {
        return cameraCapturer.getMinExposureCompensation();
    }

    public void setCameraZoomRatio(float ratio) {
        cameraCapturer.setZoomRatio(ratio);
    }

    public void setPreviewEnabled(boolean enabled) {
        cameraCapturer.setPreviewEnabled(enabled);
    }

    /**
     * 禁用或启用本地音频的录音设备，需要本地有麦克风 Track
     * <p>
     * disable or enable the recording permission of the local microphone
     * need to have a microphone Track locally
     *
     * @param enable 是否启用音频的录音设备
     *               <p>
     *               enable or disable the recording permission of the local microphone
     */
    public void setAudioEnabled(boolean enable) {
        // Toggles the engine-wide audio renderer, not a single track.
        audioRenderer.setEnabled(enable);
    }

    public void setSpeakerphoneEnabled(boolean enable) {
        audioRenderer.setSpeakerphoneEnabled(enable);
    }


    /**
     * 设置特定远端音频 Track 的播放音量
     * <p>
     * Set the playback volume of a particular remote audio Track
     *
     * @param trackId Track id
     *                <p>
     *                Track id
     * @param volume  音量大小
     *                <p>
     *                Volume
     */
    public void setTrackVolume(String trackId, double volume) {
        if (null == trackId || TextUtils.isEmpty(trackId)) {
            return;
        }

        RemoteTrack remoteTrack = roomClient.getRemoteTrack(trackId);
        if (null == remoteTrack) {
            return;
        }

        if (QNTrackKind.AUDIO.equals(remoteTrack.getKind())) {
            remoteTrack.getAudioRenderer().setVolume(volume);
        }
    }


    /**
     * 设置录音音量，需要本地有麦克风 Track
     * <p>
     * Set recording volume, need to have microphone Track locally
     *
     * @param recordingVolume 音量大小, 范围 0-10
     *                        <p>
     *                        volume size, range 0-10
     */
    public void setRecordingVolume(double recordingVolume) {
        if (recordingVolume < 0 || recordingVolume > 10) {
            Logger.debug(TAG, "Not support parameter");
            return;
        }

        AudioRenderer renderer = audioRenderer;
        if (renderer != null) {
            renderer.setVolume(recordingVolume);
        }
    }

    /**
     * 设置麦克风音频监听
     * <p>
     * Set the microphone event listener
     *
     * @param listener 监听器
     *                 <p>
     *                 listener
     */
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        AudioRenderer renderer = audioRenderer;
        if (renderer != null) {
            renderer.setMicrophoneEventListener(listener);
        }
    }

    /**
     * 设置摄像头预览镜像开关，需要本地有摄像头 Track
     * <p>
     * Sets the camera preview mirror switch, need to have a camera track locally
     *
     * @param mirror 是否启用摄像头预览镜像
     *               <p>
     *               Does camera preview mirroring is enabled
     */
    public void setCameraPreviewMirror(boolean mirror) {
        // Needs a camera track, because the capturer is dereferenced directly.
        cameraCapturer.setMirror(mirror);
    }

    public void setBeautySetting(QNBeautySetting beautySetting) {
        // Stored in the shared video processor, so it can be set before the camera track exists
        // and applies once the capturer uses the processor.
        videoProcessor.setBeautySetting(beautySetting);
    }

    /**
     * 向特定本地视频 Track 推送视频数据, 如果 track 已经销毁，那么会丢弃本次推送
     * <p>
     * Pushes video data to a specific local video Track,
     * and discards the push if the track has been destroyed
     *
     * @param trackId      本地视频 Track id
     *                     <p>
     *                     local video Track id
     * @param videoDataCtx 视频数据上下文
     *                     <p>
     *                     Video data context
     */
    public void pushVideoFrame(String trackId, QNVideoFrame videoDataCtx) {
        if (roomClient == null || videoDataCtx == null) {
            return;
        }

        LocalTrackBase localTrack = roomClient.getLocalTrack(trackId);
        if (localTrack == null) {
            Logger.debug(TAG, "pushVideoBuffer(), can't find related producer, id : "
                    + trackId);
            return;
        }

        TrackSource source = localTrack.getTrackSource();
        if (source instanceof ImportedVideoTrackSource) {
            ((ImportedVideoTrackSource) source).inputVideoFrame(videoDataCtx);
        }
    }

    /**
     * Data already in the renderer's format is pushed unchanged. Otherwise it is converted to that
     * format first, for example when the sample rate differs. A null conversion result, or no
     * converter after destroy(), means the data is dropped.
     */
    public void pushAudioData(byte[] data, QNAudioFormat srcAudioFormat) {
        if (audioRenderer.getAudioFormat().equals(srcAudioFormat)) {
            audioRenderer.pushAudio(data);
        } else if (audioConverter != null) {
            byte[] audioData = audioConverter.convert(data, srcAudioFormat, audioRenderer.getAudioFormat());
            if (audioData != null) {
                audioRenderer.pushAudio(audioData);
            }
        }
    }

    /**
     * Requires a connected room, a non-null track and an existing subscribe transport. The track
     * is resolved by ID, and its profile update is sent as a one-element list.
     */
    public void updateRemoteTrackProfile(QNRemoteVideoTrack videoTrack) {
        Logger.info(TAG, "updateRemoteTrackProfile()");

        if (!isConnected()) {
            Logger.error(TAG, "updateRemoteTrackProfile, Please invoke joinRoom() first !");
            return;
        }

        if (videoTrack == null) {
            Logger.debug(TAG, "updateRemoteTrackProfile, track is null!");
            return;
        }

        if (subPc == null) {
            Logger.error(TAG, "updateRemoteTrackProfile, fail to get sub-pc!");
            return;
        }

        RemoteTrack remoteTrack = findRemoteTrack(videoTrack);
        if (remoteTrack != null) {
            subPc.updateProfiles(new ArrayList<>(Collections.singletonList(remoteTrack)));
        } else {
            Logger.debug(TAG, "updateRemoteTrackProfile, can't find track, id : "
                    + videoTrack.getTrackID());
        }
    }

    /**
     * Looks the track up only by track ID through the room client, and returns null for unknown
     * IDs.
     */
    public RemoteTrack findRemoteTrack(QNTrack videoTrack) {
        return roomClient.getRemoteTrack(videoTrack.getTrackID());
    }

    /**
     * Receives live streaming start, stop, update and error events. Each dispatch checks it for
     * null.
     */
    public void setLiveStreamingListener(QNLiveStreamingListener liveStreamingListener) {
        this.liveStreamingListener = liveStreamingListener;
    }

    /**
     * Reports errors through the live streaming listener with the START type. A null config or
     * stream ID gives 10053 with an empty stream ID. A config with neither audio nor video track
     * gives 10053. A disconnected room gives 21002. Otherwise the room client creates a forward
     * job, and success comes back through onForwardJobCreated().
     */
    public void startDirectLiveStreaming(QNDirectLiveStreamingConfig directLiveStreamingConfig) {
        if (directLiveStreamingConfig == null || directLiveStreamingConfig.getStreamID() == null) {
            Logger.debug(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        10053,
                        "Start live streaming failed because config or streamID is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        if (directLiveStreamingConfig.getAudioTrack() == null &&
                directLiveStreamingConfig.getVideoTrack() == null) {
            Logger.debug(TAG, "skip startLiveStreaming, "
                    + "QNDirectLiveStreamingConfig must contain one track at least");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        10053,
                        "Start live streaming failed because audio and video tracks are both null.");
                liveStreamingListener.onError(directLiveStreamingConfig.getStreamID(), errorInfo);
            }
        } else if (isConnected()) {
            roomClient.createForwardJob(directLiveStreamingConfig);
        } else {
            Logger.debug(TAG, "skip startLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        21002,
                        "Start live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(directLiveStreamingConfig.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * Same checks as startDirectLiveStreaming() except for the track check. Success arrives
     * through onMergeJobCreated().
     */
    public void startTranscodingLiveStreaming(QNTranscodingLiveStreamingConfig transcodingLiveStreamingConfig) {
        if (transcodingLiveStreamingConfig == null || transcodingLiveStreamingConfig.getStreamID() == null) {
            Logger.debug(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        10053,
                        "Start live streaming failed because config or streamID is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }
        if (isConnected()) {
            roomClient.createMergeJob(transcodingLiveStreamingConfig);
        } else {
            Logger.debug(TAG, "skip startLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        21002,
                        "Start live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(transcodingLiveStreamingConfig.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * A null config gives a STOP error with an empty stream ID. When connected, the stop is sent
     * with send(), which takes no response callback, so confirmation only arrives through
     * onForwardJobStopped(). An empty stream ID leaves "id" out of the body.
     */
    public void stopDirectLiveStreaming(QNDirectLiveStreamingConfig directLiveStreamingConfig) {
        if (directLiveStreamingConfig == null) {
            Logger.debug(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        10053,
                        "Stop live streaming failed because config is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        Logger.info(TAG, "stopLiveStreaming");

        if (isConnected()) {
            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(directLiveStreamingConfig.getStreamID())) {
                JsonUtil.put(body, "id", directLiveStreamingConfig.getStreamID());
            }
            signalClient.send(SignalType.STOP_FORWARD_JOB, body);
            EventReporter.getInstance().reportStopForwardJob(directLiveStreamingConfig.getStreamID());
        } else {
            Logger.debug(TAG, "skip stopLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        21002,
                        "Stop live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(directLiveStreamingConfig.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * Mirrors stopDirectLiveStreaming() but sends STOP_MERGE_STREAM and reports a merge stop.
     * Confirmation comes through onMergeJobStopped().
     */
    public void stopTranscodingLiveStreaming(QNTranscodingLiveStreamingConfig transcodingLiveStreamingConfig) {
        if (transcodingLiveStreamingConfig == null) {
            Logger.debug(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        10053,
                        "Stop live streaming failed because config is null.");
                liveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        Logger.info(TAG, "stopLiveStreaming");

        if (isConnected()) {
            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(transcodingLiveStreamingConfig.getStreamID())) {
                JsonUtil.put(body, "id", transcodingLiveStreamingConfig.getStreamID());
            }
            signalClient.send(SignalType.STOP_MERGE_STREAM, body);
            EventReporter.getInstance().reportStopMerge(transcodingLiveStreamingConfig.getStreamID());
        } else {
            Logger.debug(TAG, "skip stopLiveStreaming, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        21002,
                        "Stop live streaming failed because connection state is invalid.");
                liveStreamingListener.onError(transcodingLiveStreamingConfig.getStreamID(), errorInfo);
            }
        }
    }

    /**
     * Builds two arrays from the same tracks. The request array carries each toJsonObject() result
     * as sent to the server under "add". The report array uses a second toJsonObject() call and
     * renames track ID, render mode and SEI keys to snake_case for the EventReporter. The response
     * is handled by MergeLayoutCallback for this stream ID.
     */
    public void addTranscodingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks) {
        if (transcodingTracks != null && !transcodingTracks.isEmpty()) {
            if (isConnected()) {
                JSONObject body = new JSONObject();
                if (!TextUtils.isEmpty(streamID)) {
                    JsonUtil.put(body, "id", streamID);
                }

                JSONArray jsonArray = new JSONArray();
                JSONArray reportArray = new JSONArray();
                for (QNTranscodingLiveStreamingTrack liveStreamingTrack : transcodingTracks) {
                    jsonArray.put(liveStreamingTrack.toJsonObject());
                    JSONObject reportJson = liveStreamingTrack.toJsonObject();
                    JsonUtil.put(reportJson, "track_id", liveStreamingTrack.getTrackID());
                    if (liveStreamingTrack.getRenderMode() != null) {
                        JsonUtil.put(reportJson, "stretch_mode", liveStreamingTrack.getRenderMode().getMode());
                    }
                    JsonUtil.put(reportJson, "support_sei", liveStreamingTrack.isSEIEnabled());
                    // Removing the original keys leaves only the snake_case names in the report
                    // entry. The stretch_mode entry is only added when a render mode is set.
                    reportJson.remove("trackid");
                    reportJson.remove("stretchMode");
                    reportJson.remove("supportsei");
                    reportArray.put(reportJson);
                }
                JsonUtil.put(body, "add", jsonArray);

                signalClient.sendRequest(SignalType.UPDATE_MERGE_TRACKS,
                        body,
                        new MergeLayoutCallback(streamID));

                EventReporter.getInstance().reportUpdateMergeTracks(streamID, reportArray, null);
            } else {
                Logger.debug(TAG, "skip setTranscodingLiveStreamingTracks, "
                        + "connection hasn't established");
                if (liveStreamingListener != null) {
                    QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                            21002,
                            "Update live streaming tracks failed because connection state is invalid.");
                    liveStreamingListener.onError(streamID, errorInfo);
                }
            }
        } else {
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        10053,
                        "Update live streaming tracks failed because transcodingTracks is invalid.");
                liveStreamingListener.onError(streamID, errorInfo);
            }
        }
    }

    /**
     * Validation and errors match addTranscodingTracks(), but the tracks go under "remove". Only
     * the track ID key is renamed in the report copy, and the report is passed in the
     * removed-tracks position.
     */
    public void removeTranscodingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks) {
        if (transcodingTracks == null || transcodingTracks.isEmpty()) {
            Logger.debug(TAG, "skip removeTranscodingLiveStreamingTracks, dummy parameters");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        10053,
                        "Update live streaming tracks failed because transcodingTracks is invalid.");
                liveStreamingListener.onError(streamID, errorInfo);
            }
            return;
        }

        if (isConnected()) {
            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(streamID)) {
                JsonUtil.put(body, "id", streamID);
            }

            JSONArray jsonArray = new JSONArray();
            JSONArray reportArray = new JSONArray();
            for (QNTranscodingLiveStreamingTrack liveStreamingTrack : transcodingTracks) {
                jsonArray.put(liveStreamingTrack.toJsonObject());
                JSONObject reportJson = liveStreamingTrack.toJsonObject();
                JsonUtil.put(reportJson, "track_id", liveStreamingTrack.getTrackID());
                reportJson.remove("trackid");
                reportArray.put(reportJson);
            }
            JsonUtil.put(body, "remove", jsonArray);
            signalClient.sendRequest(SignalType.UPDATE_MERGE_TRACKS,
                    body,
                    new MergeLayoutCallback(streamID));

            EventReporter.getInstance().reportUpdateMergeTracks(streamID, null, reportArray);
        } else {
            Logger.debug(TAG, "skip removeTranscodingLiveStreamingTracks, connection hasn't established");
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        21002,
                        "Update live streaming tracks failed because connection state is invalid.");
                liveStreamingListener.onError(streamID, errorInfo);
            }
        }
    }

    public void setWaterMark(QNVideoWaterMark waterMark) {
        if (videoProcessor != null) {
            videoProcessor.setWaterMark(waterMark);
        }
    }

    /**
     * A non-null image stops camera capture and then sets the image on the capturer. A null image
     * restarts capture, which already clears the placeholder, and then sets null again. With no
     * camera track, only the start or stop call runs, and it does nothing.
     */
    public void setPlaceholderImage(QNImage image) {
        if (image != null) {
            stopCameraCapture();
        } else {
            startCameraCapture();
        }

        if (cameraCapturer != null) {
            cameraCapturer.setPlaceholderImage(image);
        }
    }

    /**
     * Call this function when you don't need to use this instance anymore.
     */
    public void destroy() {
        Logger.warn(TAG, "destroy()");

        if (audioProcessor != null) {
            audioProcessor.stop();
            audioProcessor.release();
            audioProcessor = null;
        }

        releaseAudioRenderer();

        if (connectionState != QNConnectionState.DISCONNECTED) {
            leaveRoom();
        }

        if (roomClient != null) {
            roomClient.destroy();
        }

        if (mediaManager != null) {
            mediaManager.release();
        }

        if (signalClient != null) {
            signalClient.destroy();
        }

        if (localView != null) {
            localView.release();
            localView = null;
        }

        for (QNSurfaceView view : surfaceViews) {
            view.release();
        }
        surfaceViews.clear();

        for (QNTextureView view : textureViews) {
            view.release();
        }
        textureViews.clear();

        trackMap.clear();

        if (videoProcessor != null) {
            videoProcessor.release();
        }

        engineListener = null;

        if (audioConverter != null) {
            audioConverter.release();
            audioConverter = null;
        }

        // Released after every surface and texture view and the video processor, which all used
        // this context.
        eglBase.release();

        // Factory and reporters go last, after every object built from them has been released.
        PeerFactories.release();

        EventReporter.getInstance().uninit();
        QNFileLogHelper.getInstance().release();
    }

    /**
     * Creates one processor on the first call, using the audio renderer's current format. Later
     * calls return the same instance until destroy(), even after onRoomClosed() has stopped it.
     */
    public AudioProcessor getAudioProcessor() {
        if (audioProcessor == null) {
            audioProcessor = new AudioProcessor(audioRenderer.getAudioFormat(), audioRenderer);
        }
        return audioProcessor;
    }

    /**
     * Requires a connected room. Null or empty messages are rejected with a log. The message is
     * sent with the "normal" type to the given users through the room client.
     */
    public void sendMessage(List<String> users, String messageId, String message) {
        if (!isConnected()) {
            Logger.error(TAG, "Can't sendMessage when room is not connected.");
            return;
        }

        if (!TextUtils.isEmpty(message)) {
            roomClient.sendMessage(users, "normal", messageId, message);
        } else {
            Logger.error(TAG, "Can't send dummy message");
        }
    }

    public void sendSeiMessage(List<? extends QNTrack> tracks, String seiInfo, int publishId) {
        // Same as the four-argument form with no user data bytes.
        sendSeiMessage(tracks, seiInfo, null, publishId);
    }

    /**
     * Audio tracks are skipped with a log, and tracks that are not LocalTrackBase are dropped. For
     * example, [microphone, camera] sends SEI only on the camera track. If nothing remains,
     * nothing is sent. Otherwise the publish transport is created if needed.
     */
    public void sendSeiMessage(List<? extends QNTrack> tracks, String seiInfo, byte[] userData, int publishId) {
        if (tracks == null) {
            Logger.debug(TAG, "Track infos can not be null");
            return;
        }
        List<LocalTrackBase> validTracks = new ArrayList<>();
        for (QNTrack track : tracks) {
            if (track.isAudio()) {
                Logger.debug(TAG, "Can't send sei message with audio track : "
                        + track.getTrackID());
                continue;
            }
            if (track instanceof LocalTrackBase) {
                validTracks.add((LocalTrackBase) track);
            }
        }
        if (validTracks.isEmpty()) {
            Logger.debug(TAG, "No valid tracks for sei sending");
            return;
        }

        PublishTransport publishPc = getPubPc();
        if (publishPc == null) {
            Logger.error(TAG, "sendSEIMessage(), fail to create pub-pc!");
            return;
        }
        publishPc.sendSei(validTracks, seiInfo, userData, publishId);
    }

    /**
     * The previous listener is always removed first, so this engine keeps at most one playout
     * frame listener on the renderer. Passing null only unregisters.
     */
    public void setAudioFrameListener(QNAudioFrameListener audioFrameListener) {
        if (audioFrameListener == null) {
            audioRenderer.removePlayoutFrameListener(this.audioFrameListener);
            this.audioFrameListener = null;
        } else {
            audioRenderer.removePlayoutFrameListener(this.audioFrameListener);
            this.audioFrameListener = audioFrameListener;
            audioRenderer.addPlayoutFrameListener(audioFrameListener);
        }
    }

    public StatsProvider getStatistics() {
        // Returns null only if the room client is absent, otherwise the room client's quality
        // monitor.
        return roomClient == null ? null : roomClient.getQualityMonitor();
    }

    public void setClientConfig(QNRTCClientConfig clientConfig) {
        roomClient.setClientConfig(clientConfig);
    }

    /**
     * Switching to AUDIENCE removes the publish transport from the room and clears the field
     * before the call, so the room client receives null. Other roles pass the current transport,
     * which may also be null. A later publish() creates a new transport.
     */
    public void setClientRole(QNClientRole newRole, QNClientRoleOptions options, QNClientRoleResultCallback callback) {
        if (newRole == QNClientRole.AUDIENCE) {
            roomClient.removeTransport(pubPc);
            pubPc = null;
        }
        roomClient.setClientRole(newRole, options, callback, pubPc);
    }

    public void startMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        // The current connection state is passed along so the room client can decide whether the
        // relay request may proceed.
        roomClient.startMediaRelay(configuration, connectionState, callback);
    }

    public void updateMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        roomClient.updateMediaRelay(configuration, connectionState, callback);
    }

    public void stopMediaRelay(QNMediaRelayResultCallback callback) {
        roomClient.stopMediaRelay(connectionState, callback);
    }

    /**
     * Shorthand for a state change with error code 0 and an empty message.
     */
    private void updateConnectionState(QNConnectionState state) {
        setConnectionState(state, 0, "");
    }

    /**
     * A change to the same state is ignored entirely, so repeated callbacks produce no report and
     * no listener call. The field is updated before reportJoinResult(), which reads it. The
     * listener is notified later on the main thread, and the state is reported by its enum
     * ordinal.
     */
    private void setConnectionState(QNConnectionState state, int errorCode, String errorMessage) {
        if (connectionState == state) {
            return;
        }

        Logger.info(TAG, "updateConnectionState() " + state.name());
        connectionState = state;

        reportJoinResult(errorCode, errorMessage);

        mainHandler.post(() -> notifyConnectionState(state, errorCode, errorMessage));

        EventReporter.getInstance().reportRoomStateChanged(state.ordinal(), errorCode, errorMessage);
    }

    private void notifyConnectionState(QNConnectionState state, int errorCode, String errorMessage) {
        if (engineListener != null) {
            engineListener.onConnectionStateChanged(state, errorCode, errorMessage);
        }
    }

    /**
     * Entering CONNECTING or RECONNECTING records the start time. The next other state, when a
     * start time exists, reports start and end times with code 0 if it is CONNECTED or RECONNECTED
     * and errorCode otherwise, then resets. For example, CONNECTING at 1000 ms and CONNECTED at
     * 1800 ms reports 1000, 1800, code 0.
     */
    private void reportJoinResult(int errorCode, String errorMessage) {
        boolean joining = connectionState.equals(QNConnectionState.CONNECTING)
                || connectionState.equals(QNConnectionState.RECONNECTING);
        boolean joined = connectionState.equals(QNConnectionState.CONNECTED)
                || connectionState.equals(QNConnectionState.RECONNECTED);
        if (joining) {
            joinTimer.joinStartTime = System.currentTimeMillis();
        } else if (joinTimer.joinStartTime > 0) {
            Logger.info(TAG, "JoinResult " + joined + " code " + errorCode);
            EventReporter.getInstance().reportUserJoinResult(joinTimer.joinStartTime, System.currentTimeMillis(), joined ? 0 : errorCode, errorMessage);
            joinTimer.reset();
        }
    }

    /**
     * The device listener is installed before start(), so route changes from the start are
     * delivered.
     */
    private void initAudioRenderer(Context context) {
        audioRenderer = AudioRenderer.create(context.getApplicationContext(), rtcSetting);
        audioRenderer.setDeviceListener(new AudioDeviceChangedListener());
        audioRenderer.start();
    }

    /**
     * Detaches the device listener before release, so no route change is dispatched during
     * teardown. The field itself is not cleared.
     */
    private void releaseAudioRenderer() {
        if (audioRenderer != null) {
            audioRenderer.setDeviceListener(null);
            audioRenderer.release();
        }
    }

    /**
     * Null is ignored. Every other error is logged and sent to the EventReporter even when no
     * EngineListener is set. Only the listener callback is posted to the main thread.
     */
    private void notifyError(final RtcResult error) {
        if (error == null) {
            return;
        }

        Logger.error(TAG, "notifyError() " + error.toString());

        EventReporter.getInstance().reportSdkError(error.getCode(), error.getMessage());

        if (engineListener == null) {
            return;
        }

        mainHandler.post(() -> dispatchError(error));
    }

    /**
     * Checks the listener again because destroy() may have cleared it between posting and running.
     */
    private void dispatchError(final RtcResult error) {
        if (engineListener != null) {
            engineListener.onError(error.getCode(), error.getMessage());
        }
    }

    /**
     * Casts every element. Each one must implement QNRemoteTrack, or the cast throws
     * ClassCastException.
     */
    private List<QNRemoteTrack> toRemoteTracks(List<QNTrack> tracks) {
        List<QNRemoteTrack> subscribeTracks = new ArrayList<QNRemoteTrack>();
        for (QNTrack track : tracks) {
            subscribeTracks.add((QNRemoteTrack) track);
        }
        return subscribeTracks;
    }

    /**
     * Only these error codes move the state to DISCONNECTED in onRoomError(). Any other code is
     * only reported through notifyError().
     */
    private boolean isFatalError(RtcResult error) {
        return error.getCode() == 10001 ||
                error.getCode() == 20110 ||
                error.getCode() == 21001 ||
                error.getCode() == 21003 ||
                error.getCode() == 10005 ||
                error.getCode() == 20300 ||
                error.getCode() == 10011 ||
                error.getCode() == 10022 ||
                error.getCode() == 10054;
    }

    /**
     * Turns signalling connection events into connection state changes and errors.
     */
    private class SignalListener implements SignalEventHandler {

        @Override
        public void onSignalReconnected() {
            // Re-authenticates the room after the signalling link recovers. The state becomes
            // RECONNECTED only when the room later calls onConnected().
            roomClient.auth();
        }

        @Override
        public void onSignalReconnecting(int errorCode, String errorMessage) {
            setConnectionState(QNConnectionState.RECONNECTING, errorCode, errorMessage);
        }

        /**
         * Code 20110 disconnects, with 21005 used for both the state change and the error sent
         * out. Code 20100 disconnects with its own code in the state change but is sent out as
         * 21001. Any other code is only sent out, and the state stays as it was.
         */
        @Override
        public void onSignalFailed(RtcResult error) {
            if (error.getCode() == 20110) {
                setConnectionState(QNConnectionState.DISCONNECTED,
                        21005,
                        error.getMessage());
                Logger.error(TAG, "sdk inner error, " + error.toString());
                notifyError(new RtcResult(21005, error.getMessage()));
            } else if (error.getCode() == 20100) {
                setConnectionState(QNConnectionState.DISCONNECTED, error.getCode(), error.getMessage());
                Logger.error(TAG, "sdk inner error, " + error.toString());
                notifyError(new RtcResult(21001, error.getMessage()));
            } else {
                notifyError(error);
            }
        }

        /**
         * Code 1 is recorded as 0 in the state change, so the join report and listener see no
         * error. Any other code is passed through, for example a code of 5 gives DISCONNECTED with
         * 5.
         */
        @Override
        public void onSignalDisconnected(int errorCode, String errorMessage) {
            Logger.warn(TAG, "onDisconnected : [" + errorCode + ", " + errorMessage + "]");
            if (errorCode == 1) {
                setConnectionState(QNConnectionState.DISCONNECTED, 0, errorMessage);
            } else {
                setConnectionState(QNConnectionState.DISCONNECTED, errorCode, errorMessage);
            }
        }
    }

    /**
     * Receives room events, updates state and transports, and posts each notification to the main
     * thread.
     */
    private class RoomCallbackImpl implements RoomCallback {

        @Override
        public void onConnecting() {
            updateConnectionState(QNConnectionState.CONNECTING);
        }

        /**
         * Coming from RECONNECTING gives RECONNECTED, and any other state gives CONNECTED. Only
         * transports that already exist are told the room is connected, and none are created here.
         */
        @Override
        public void onConnected() {
            if (connectionState == QNConnectionState.RECONNECTING) {
                updateConnectionState(QNConnectionState.RECONNECTED);
            } else {
                updateConnectionState(QNConnectionState.CONNECTED);
            }

            if (pubPc != null) {
                pubPc.notifyRoomConnected();
            }

            if (subPc != null) {
                subPc.notifyRoomConnected();
            }
        }

        /**
         * Dropping both transports makes the next publish or subscribe create fresh ones through
         * getPubPc() or getSubPc(). Each track in trackMap is removed from the room. The audio
         * processor is stopped but kept, so getAudioProcessor() returns the same instance later.
         */
        @Override
        public void onRoomClosed(int errorCode) {
            Logger.info(TAG, "onRoomClosed : " + errorCode);
            pubPc = null;
            subPc = null;

            for (LocalTrackBase track : trackMap.values()) {
                roomClient.removeLocalTrack(track);
            }

            if (audioProcessor != null) {
                audioProcessor.stop();
            }
        }

        /**
         * Fatal codes move the state to DISCONNECTED. For 20300 and 20110 the state change carries
         * 21005 instead, while notifyError() still sends out the original error. Non-fatal errors
         * only go to notifyError().
         */
        @Override
        public void onRoomError(final RtcResult error) {
            if (isFatalError(error)) {
                if (error.getCode() == 20300
                        || error.getCode() == 20110) {
                    setConnectionState(QNConnectionState.DISCONNECTED,
                            21005, error.getMessage());
                } else {
                    setConnectionState(QNConnectionState.DISCONNECTED, error.getCode(), error.getMessage());
                }
            }
            notifyError(error);
        }

        @Override
        public void onRemoteUserJoined(RTCRemoteUser remoteUser) {
            mainHandler.post(() -> notifyRemoteUserJoined(remoteUser));
        }

        /**
         * Runs on the main thread and sends out the remote user's ID and user data.
         */
        private void notifyRemoteUserJoined(RTCRemoteUser remoteUser) {
            if (engineListener != null) {
                engineListener.onRemoteUserJoined(remoteUser.getUserID(), remoteUser.getUserData());
            }
        }

        @Override
        public void onRemoteUserLeft(RTCRemoteUser remoteUser) {
            mainHandler.post(() -> notifyRemoteUserLeft(remoteUser));
        }

        private void notifyRemoteUserLeft(RTCRemoteUser remoteUser) {
            if (engineListener != null) {
                engineListener.onRemoteUserLeft(remoteUser.getUserID());
            }
        }

        @Override
        public void onRemoteUserReconnecting(RTCRemoteUser remoteUser) {
            mainHandler.post(() -> notifyRemoteUserReconnecting(remoteUser));
        }

        private void notifyRemoteUserReconnecting(RTCRemoteUser remoteUser) {
            if (engineListener != null) {
                engineListener.onRemoteUserReconnecting(remoteUser.getUserID());
            }
        }

        @Override
        public void onRemoteUserReconnected(RTCRemoteUser remoteUser) {
            mainHandler.post(() -> notifyRemoteUserReconnected(remoteUser));
        }

        private void notifyRemoteUserReconnected(RTCRemoteUser remoteUser) {
            if (engineListener != null) {
                engineListener.onRemoteUserReconnected(remoteUser.getUserID());
            }
        }

        @Override
        public void onLocalPublished(List<QNTrack> publishedTracks) {
            mainHandler.post(() -> notifyLocalPublished(publishedTracks));
        }

        private void notifyLocalPublished(List publishedTracks) {
            if (engineListener != null) {
                engineListener.onLocalPublished(publishedTracks);
            }
        }

        /**
         * Tracks that failed to publish are cleaned up the same way as unpublished ones.
         */
        @Override
        public void onLocalPublishFailed(List<QNTrack> tracks) {
            Logger.info(TAG, "onLocalPublishedFailed()");
            removeLocalTracks(tracks);
        }

        @Override
        public void onLocalUnpublished(List<QNTrack> unpublishedTracks) {
            Logger.info(TAG, "onLocalUnPublished()");
            removeLocalTracks(unpublishedTracks);
        }

        /**
         * Only LocalTrackBase items present in trackMap are removed, from both the room client and
         * the map. Other items and unknown IDs are skipped.
         */
        private void removeLocalTracks(List<QNTrack> tracks) {
            for (QNTrack item : tracks) {
                if (!(item instanceof LocalTrackBase)) {
                    continue;
                }

                LocalTrackBase localTrack = (LocalTrackBase) item;
                String trackKey = localTrack.getTrackID();
                if (trackMap.containsKey(trackKey)) {
                    roomClient.removeLocalTrack(localTrack);
                    trackMap.remove(trackKey);
                }
            }
        }

        /**
         * Only logs. No listener callback is sent for local mute changes.
         */
        @Override
        public void onLocalMuted(List<QNTrack> mutedTracks) {
            Logger.info(TAG, "onMuteLocalTracks()");
        }

        @Override
        public void onRemotePublished(String remoteUserId, List<QNTrack> publishedTracks) {
            mainHandler.post(() -> notifyRemotePublished(remoteUserId, publishedTracks));
        }

        /**
         * The application hears about the publication before auto-subscribe runs. Both happen on
         * the main thread, and subscribe() still applies its own connection check.
         */
        private void notifyRemotePublished(String remoteUserId, List publishedTracks) {
            if (engineListener != null) {
                engineListener.onRemotePublished(remoteUserId, publishedTracks);
            }

            if (autoSubscribe) {
                subscribe(toRemoteTracks(publishedTracks));
            }
        }

        @Override
        public void onRemoteUnpublished(String remoteUserId, List<QNTrack> unpublishedTracks) {
            mainHandler.post(() -> notifyRemoteUnpublished(remoteUserId, unpublishedTracks));
        }

        private void notifyRemoteUnpublished(String remoteUserId, List unPublishedTracks) {
            if (engineListener != null) {
                engineListener.onRemoteUnpublished(remoteUserId, unPublishedTracks);
            }
        }

        @Override
        public void onRemoteMuted(String remoteUserId, List<QNTrack> mutedTracks) {
            mainHandler.post(() -> notifyRemoteMuted(remoteUserId, mutedTracks));
        }

        /**
         * After the listener, each track is cast to RemoteTrackImpl and given its current
         * isMuted() value, so every element must be that type.
         */
        private void notifyRemoteMuted(String remoteUserId, List mutedTracks) {
            if (engineListener != null) {
                engineListener.onRemoteUserMuted(remoteUserId, mutedTracks);
            }

            for (QNTrack item : (List<QNTrack>) mutedTracks) {
                RemoteTrackImpl track = (RemoteTrackImpl) item;
                track.notifyMuteState(item.isMuted());
            }
        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNTrack> subscribedTracks) {
            mainHandler.post(() -> notifySubscribed(remoteUserId, subscribedTracks));
        }

        private void notifySubscribed(String remoteUserId, List subscribedTracks) {
            if (engineListener != null) {
                engineListener.onSubscribed(remoteUserId, subscribedTracks);
            }
        }

        @Override
        public void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> tracks) {
            mainHandler.post(() -> notifySubscribedProfileChanged(remoteUserId, tracks));
        }

        /**
         * Each track is cast to RemoteVideoTrackImpl. A notification is sent once per layer marked
         * changed, so a track with two changed layers notifies twice and one with none notifies
         * nothing.
         */
        private void notifySubscribedProfileChanged(String remoteUserId, List tracks) {
            if (engineListener != null) {
                engineListener.onSubscribedProfileChanged(remoteUserId, tracks);
            }
            for (QNTrack track : (List<QNTrack>) tracks) {
                RemoteVideoTrackImpl remoteVideoTrack = (RemoteVideoTrackImpl) track;
                if (remoteVideoTrack.getLayers() != null && !remoteVideoTrack.getLayers().isEmpty()) {
                    for (TrackLayer layerInfo : remoteVideoTrack.getLayers()) {
                        if (layerInfo.isChanged()) {
                            remoteVideoTrack.notifyVideoProfileChanged(layerInfo.getProfile());
                        }
                    }
                }
            }
        }

        /**
         * Runs on the calling thread, not posted. Video tracks receive the media track directly.
         * Audio media is attached to the engine's audio renderer with the track's own audio
         * renderer, which setTrackVolume() adjusts. Unknown track IDs are ignored.
         */
        @Override
        public void onRemoteMediaTrackAdded(String trackId, MediaStreamTrack mediaStreamTrack) {
            Logger.info(TAG, "remote media track added " + mediaStreamTrack.id());
            RemoteTrack remoteTrack = roomClient.getRemoteTrack(trackId);
            if (remoteTrack instanceof RemoteVideoTrackImpl) {
                ((RemoteVideoTrackImpl) remoteTrack).setMediaTrack(mediaStreamTrack);
            } else if (remoteTrack != null && mediaStreamTrack instanceof AudioTrack) {
                audioRenderer.addRemoteTrack((AudioTrack) mediaStreamTrack, remoteTrack.getAudioRenderer());
            }
        }

        @Override
        public void onStatisticsUpdated(TrackStats statsSnapshot) {
            mainHandler.post(() -> notifyStatisticsUpdated(statsSnapshot));
        }

        private void notifyStatisticsUpdated(TrackStats statsSnapshot) {
            if (engineListener != null) {
                engineListener.onStatisticsUpdated(statsSnapshot);
            }
        }

        @Override
        public void onRemoteStatisticsUpdated(List<TrackStats> statsSnapshotList) {
            mainHandler.post(() -> notifyRemoteStatisticsUpdated(statsSnapshotList));
        }

        private void notifyRemoteStatisticsUpdated(List statsSnapshotList) {
            if (engineListener != null) {
                engineListener.onRemoteStatisticsUpdated(statsSnapshotList);
            }
        }

        /**
         * Sets the state field directly instead of through setConnectionState(), so no
         * onConnectionStateChanged, join report or state event is sent. Only onKickedOut() reaches
         * the listener.
         */
        @Override
        public void onKickedOut(String userId) {
            connectionState = QNConnectionState.DISCONNECTED;
            mainHandler.post(() -> notifyKickedOut(userId));
        }

        private void notifyKickedOut(String userId) {
            if (engineListener != null) {
                engineListener.onKickedOut(userId);
            }
        }

        @Override
        public void onMessageReceived(List<QNCustomMessage> messageList) {
            mainHandler.post(() -> notifyMessagesReceived(messageList));
        }

        /**
         * Calls the listener once per message, in list order.
         */
        private void notifyMessagesReceived(List messageList) {
            if (engineListener != null) {
                for (Object item : messageList) {
                    engineListener.onMessageReceived((QNCustomMessage) item);
                }
            }
        }

        @Override
        public void onTransportReady(String transportId) {
            Logger.info(TAG, "transport ready, id " + transportId);
        }

        @Override
        public void onForwardJobCreated(String jobId) {
            mainHandler.post(() -> notifyForwardJobCreated(jobId));
        }

        /**
         * A created forward job is sent to both the engine listener and the live streaming
         * listener.
         */
        private void notifyForwardJobCreated(String jobId) {
            if (engineListener != null) {
                engineListener.onCreateForwardJobSuccess(jobId);
            }
            if (liveStreamingListener != null) {
                liveStreamingListener.onStarted(jobId);
            }
        }

        @Override
        public void onForwardJobStopped(String jobId) {
            mainHandler.post(() -> notifyForwardJobStopped(jobId));
        }

        /**
         * Only the live streaming listener hears about stopped jobs.
         */
        private void notifyForwardJobStopped(String jobId) {
            if (liveStreamingListener != null) {
                liveStreamingListener.onStopped(jobId);
            }
        }

        @Override
        public void onMergeJobCreated(String jobId) {
            mainHandler.post(() -> notifyMergeJobCreated(jobId));
        }

        /**
         * Like forward jobs, merge job creation goes to both listeners.
         */
        private void notifyMergeJobCreated(String jobId) {
            if (engineListener != null) {
                engineListener.onCreateMergeJobSuccess(jobId);
            }
            if (liveStreamingListener != null) {
                liveStreamingListener.onStarted(jobId);
            }
        }

        @Override
        public void onMergeJobStopped(String jobId) {
            mainHandler.post(() -> notifyMergeJobStopped(jobId));
        }

        private void notifyMergeJobStopped(String jobId) {
            if (liveStreamingListener != null) {
                liveStreamingListener.onStopped(jobId);
            }
        }

        @Override
        public void onLiveStreamingError(String jobId, RtcResult error) {
            mainHandler.post(() -> notifyLiveStreamingError(error, jobId));
        }

        /**
         * Every job error is reported with the START type, whatever operation caused it.
         */
        private void notifyLiveStreamingError(RtcResult error, String jobId) {
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        error.getCode(), error.getMessage());
                liveStreamingListener.onError(jobId, errorInfo);
            }
        }

        @Override
        public void onMediaRelayStateChanged(String srcUserId, QNMediaRelayState state) {
            mainHandler.post(() -> notifyMediaRelayStateChanged(srcUserId, state));
        }

        private void notifyMediaRelayStateChanged(String srcUserId, QNMediaRelayState state) {
            if (engineListener != null) {
                engineListener.onMediaRelayStateChanged(srcUserId, state);
            }
        }
    }

    /**
     * Passed to the media manager so its signalling errors go through the engine's notifyError()
     * path.
     */
    private class SignalErrorListener implements ErrorHandler {

        @Override
        public void onSignalError(RtcResult error) {
            notifyError(error);
        }
    }

    private class AudioDeviceChangedListener implements AudioDeviceListener {

        /**
         * The listener callback is posted to the main thread, while the device change is reported
         * right away on the calling thread.
         */
        @Override
        public void onAudioDeviceChanged(final QNAudioDevice device) {
            mainHandler.post(() -> dispatchAudioDeviceChanged(device));
            EventReporter.getInstance().reportDeviceChanged(true, device.name());
        }

        private void dispatchAudioDeviceChanged(QNAudioDevice device) {
            if (engineListener != null) {
                engineListener.onAudioRouteChanged(device);
            }
        }
    }

    private class LogListener implements Loggable {

        /**
         * Each WebRTC log line goes both to logcat and to the file log helper, tagged with a
         * one-letter level and the current thread ID.
         */
        @Override
        public void onLogMessage(String msg, Logging.Severity level, String tag) {
            printLog(msg, tag, level);
            QNFileLogHelper.getInstance().onLogMessage(
                    toLevelTag(level),
                    tag,
                    msg,
                    android.os.Process.myTid());
        }

        /**
         * Maps each WebRTC severity to the matching android.util.Log call. Any severity not listed
         * is logged at debug level.
         */
        void printLog(String msg, String tag, Logging.Severity level) {
            switch (level) {
                case LS_ERROR:
                    Log.e(tag, msg);
                    break;
                case LS_WARNING:
                    Log.w(tag, msg);
                    break;
                case LS_INFO:
                    Log.i(tag, msg);
                    break;
                case LS_VERBOSE:
                    Log.v(tag, msg);
                    break;
                default:
                    Log.d(tag, msg);
                    break;
            }
        }

        /**
         * Returns "E", "W", "I" or "V" for the listed severities and "N" for any other.
         */
        String toLevelTag(Logging.Severity level) {
            switch (level) {
                case LS_ERROR:
                    return "E";
                case LS_WARNING:
                    return "W";
                case LS_INFO:
                    return "I";
                case LS_VERBOSE:
                    return "V";
                default:
                    return "N";
            }
        }
    }

    /**
     * Keeps the stream ID for the update request, because the response handlers need it and do not
     * read it from the body.
     */
    private class MergeLayoutCallback implements SignalCallback {

        String streamId;

        public MergeLayoutCallback(String streamId) {
            this.streamId = streamId;
        }

        /**
         * A non-zero code is sent to notifyError() with the original error, and then to the live
         * streaming listener as an UPDATE error. For that listener only, code 10082 becomes 21005.
         * Code 0 reports the update as applied.
         */
        @Override
        public void onResponse(SignalType signalType, RtcResult error, final JSONObject body) {
            if (error.getCode() != 0) {
                Logger.debug(TAG, "SetMergeStreamLayouts fail: " + error.toString());
                notifyError(error);
                if (liveStreamingListener != null) {
                    QNLiveStreamingErrorInfo errorInfo = error.getCode() == 10082 ?
                            new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                                    21005,
                                    error.getMessage())
                            : new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                            error.getCode(),
                            error.getMessage());
                    liveStreamingListener.onError(streamId, errorInfo);
                }
            } else {
                if (liveStreamingListener != null) {
                    liveStreamingListener.onTranscodingTracksUpdated(streamId);
                }
            }
        }

        /**
         * A request failure goes only to the live streaming listener, with its original code.
         * notifyError() is not called.
         */
        @Override
        public void onFailure(SignalType signalType, RtcResult error, JSONObject body) {
            if (liveStreamingListener != null) {
                QNLiveStreamingErrorInfo
                        errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        error.getCode(), error.getMessage());
                liveStreamingListener.onError(streamId, errorInfo);
            }
        }
    }

    /**
     * A joinStartTime of 0 means no connect attempt is waiting to be reported.
     */
    private class JoinTimer {
        long joinStartTime;

        void reset() {
            joinStartTime = 0;
        }
    }
}
