/*
 * Runs one client's session in a real-time media room, from join through authentication, keeping
 * remote users and tracks in step, and leaving. joinRoom resolves the token and room access, then
 * connects signaling. auth() asks TransportManager for a capability SDP, and SdpObserver turns it
 * into an AUTH request. handleAuthSuccess reconciles local and remote state with the server's view
 * and unlocks transport creation. Signal notifications, signal responses and room entry are posted
 * to one HandlerThread, which serializes them. The remote-user and transport maps are also read
 * from caller threads, so they sit behind locks and are iterated only as snapshots.
 * TransportCallbacks forward transport events to the RoomCallback and feed network-quality
 * grading.
 */
package com.qiniu.droid.rtc.track2;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNClientMode;
import com.qiniu.droid.rtc.QNClientRole;
import com.qiniu.droid.rtc.QNClientRoleOptions;
import com.qiniu.droid.rtc.QNClientRoleResultCallback;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNDirectLiveStreamingConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayResultCallback;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNNetworkGrade;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNSourceType;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.QNTrackKind;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingConfig;
import com.qiniu.droid.rtc.engine.DnsProvider;
import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.base.LocalTrackBase;
import com.qiniu.droid.rtc.base.TransportManager;
import com.qiniu.droid.rtc.http.FieldTrialConfig;
import com.qiniu.droid.rtc.http.IdGenerator;
import com.qiniu.droid.rtc.http.JsonUtil;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.quality.NetworkQualityMonitor;
import com.qiniu.droid.rtc.qos.EventReporter;
import com.qiniu.droid.rtc.report.ReportItem;
import com.qiniu.droid.rtc.room.RoomCallback;
import com.qiniu.droid.rtc.signal.SignalCallback;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalService;
import com.qiniu.droid.rtc.signal.SignalType;
import com.qiniu.droid.rtc.signaling.privilege.Privilege;
import com.qiniu.droid.rtc.signaling.privilege.PrivilegeAction;
import com.qiniu.droid.rtc.signaling.privilege.PrivilegeRequest;
import com.qiniu.droid.rtc.signaling.privilege.PrivilegeSet;
import com.qiniu.droid.rtc.source.TrackSource;
import com.qiniu.droid.rtc.stats.StatsProvider;
import com.qiniu.droid.rtc.stats.TrackStats;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.LocalTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.track2.relay.MediaRelay;
import com.qiniu.droid.rtc.track2.relay.RelayStateListener;
import com.qiniu.droid.rtc.transport.PublishTransport;
import com.qiniu.droid.rtc.transport.SubscribeTransport;
import com.qiniu.droid.rtc.transport.Transport;
import com.qiniu.droid.rtc.transport.TransportListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

/**
 * Takes signal notifications and request responses through the SignalListener and SignalCallback
 * interfaces, and is handed to TransportManager and each transport as their callback. The identity
 * fields userId, roomName, appId, roomToken, token and accessInfo come from BaseRoom.
 */
public class RTCRoom extends BaseRoom implements SignalCallback, SignalListener {
    private static final String TAG = "RTCRoom";
    /**
     * Looper of the HandlerThread started in the constructor. Notifications, AUTH responses, room
     * entry and capability creation all run here in posting order, so they never overlap.
     */
    private final Handler handler;
    private final QNRTCSetting setting;
    private final PeerConnectionFactory peerFactory;
    private final TransportCallbacks transportCallbacks;
    private final SignalService signaling;
    private final TransportManager transportManager;
    private final RoomCallback listener;
    /**
     * Last connection type reported by NetworkMonitor. It stays null until the first callback and
     * is read by calculateNetworkGrade to force POOR or INVALID grades.
     */
    private NetworkMonitorAutoDetect.ConnectionType connectionType;
    private final ConnectionTypeObserver connectionTypeObserver = new ConnectionTypeObserver();
    /**
     * Grade from the most recent non-empty local stats batch. It is null until then and is
     * compared against each new grade so that only changes are reported.
     */
    private QNNetworkGrade networkGrade;
    private String joinToken;
    private String userData;
    /**
     * RTP capabilities from the AUTH response. While this is null or empty, both
     * createPublishTransport and createSubscribeTransport refuse and return null, so transports
     * can only exist after a successful auth.
     */
    private String serverRtpCaps;
    /**
     * Token from the last AUTH response. When it is above zero it is sent back as "reconntoken" on
     * the next auth. reset() sets it to 0 so a fresh join does not reuse it.
     */
    private int reconnectToken = 0;
    /**
     * This and the next two limits stay at -1 when the AUTH response omits them. They are copied
     * into each publish transport when it is created.
     */
    private long maxVideoKbps = -1;
    private long defaultAudioKbps = -1;
    private long defaultVideoKbps = -1;
    /**
     * Guards remoteUsers and noRemoteUsers. Callers iterate through snapshotRemoteUsers instead of
     * holding this lock while calling out.
     */
    private final Object playersLock = new Object();
    private Map<String, RTCRemoteUser> remoteUsers = new HashMap<>();
    /**
     * Set after a successful auth to whether the remote-user map ended up empty.
     */
    private boolean noRemoteUsers = false;
    private final Object transportsLock = new Object();
    private Map<String, Transport> transports = new HashMap<>();
    /**
     * Tracks created through createLocalTrack, keyed by track ID. The map is concurrent because
     * tracks are added from the caller's thread and iterated on the handler thread in
     * requestRoomEntry.
     */
    private Map<String, LocalTrackBase> localTracks = new ConcurrentHashMap<>();
    private long delayJoinMillis;
    /**
     * Send times of CREATE_FORWARD_JOB requests, keyed by stream ID. An entry is removed when the
     * job connects or creation fails, and the elapsed time is reported. A missing entry makes the
     * reported duration zero.
     */
    private Map<String, Long> forwardJobStartTimes = new ConcurrentHashMap<>();
    /**
     * Same bookkeeping as forwardJobStartTimes, for CREATE_MERGE_JOB requests.
     */
    private Map<String, Long> mergeJobStartTimes = new ConcurrentHashMap<>();
    private MediaRelay mediaRelay;
    /**
     * True before any join and after leaveRoom; connectRoom sets it to false. leaveRoom does
     * nothing while it is true, and setClientRole uses it to store a role change locally instead
     * of asking the server. It is volatile because leaveRoom can run off the handler thread.
     */
    private volatile boolean leftRoom = true;
    /**
     * Mode, role and options shared with mediaRelay and read by sendAuth to choose the privileges
     * to request.
     */
    private ClientRoleState roleState = new ClientRoleState();

    private final NetworkQualityMonitor qualityMonitor = new NetworkQualityMonitor();

    /**
     * Starts the room's HandlerThread, subscribes to the listed signal events and starts network
     * monitoring. destroy() quits the looper and stops monitoring, so every instance needs a
     * matching destroy call.
     */
    public RTCRoom(Context context, QNRTCSetting setting, RoomCallback listener, PeerConnectionFactory peerFactory, SignalService signaling) {
        super(context);
        this.listener = listener;
        this.setting = setting;
        this.delayJoinMillis = 0;
        this.peerFactory = peerFactory;
        this.signaling = signaling;
        SdpObserver sdpObserver = new SdpObserver();
        this.transportManager = new TransportManager(sdpObserver, this.peerFactory);
        this.transportCallbacks = new TransportCallbacks();
        HandlerThread thread = new HandlerThread("RTCRoom");
        thread.start();
        this.handler = new Handler(thread.getLooper());
        // Only the events returned by listSignalEvents are delivered to onNotify.
        signaling.addListener(new HashSet<>(listSignalEvents()), this);
        NetworkMonitor.getInstance().addObserver(connectionTypeObserver);
        NetworkMonitor.getInstance().startMonitoring(context);
        // Relay state changes bypass the handler thread and go straight to the room listener when
        // one is set.
        mediaRelay = new MediaRelay(appContext, signaling, new RelayStateListener() {
            @Override
            public void onRelayStateChanged(String roomName, QNMediaRelayState state) {
                if (listener != null) {
                    listener.onMediaRelayStateChanged(roomName, state);
                }
            }
        });
    }

    /**
     * Each event listed here has a case in dispatchNotify. An event missing from this list never
     * reaches the room, even if dispatchNotify handles it.
     */
    private List<SignalType> listSignalEvents() {
        return Arrays.asList(
                SignalType.DISCONNECT,
                SignalType.ON_PLAYER_IN,
                SignalType.ON_PLAYER_OUT,
                SignalType.ON_ADD_TRACKS,
                SignalType.ON_REMOVE_TRACKS,
                SignalType.MUTE_TRACKS,
                SignalType.ON_MESSAGE,
                SignalType.ON_QOS_MESSAGE,
                SignalType.ON_SUB_PROFILE_CHANGED,
                SignalType.ON_PLAYER_RECONNECT_NOTIFY,
                SignalType.ON_PLAYER_RECONNECT_IN_NOTIFY,
                SignalType.FORWARD_JOB_CONNECTED,
                SignalType.FORWARD_JOB_DISCONNECTED,
                SignalType.MERGE_JOB_CONNECTED,
                SignalType.MERGE_JOB_DISCONNECTED
        );
    }

    /**
     * Copies the values under the lock, so callers can iterate and call into users or the listener
     * without holding it. Concurrent joins and leaves then cannot break the loop.
     */
    private List<RTCRemoteUser> snapshotRemoteUsers() {
        synchronized (playersLock) {
            return new ArrayList<>(remoteUsers.values());
        }
    }

    /**
     * Same snapshot pattern as snapshotRemoteUsers, for the transport map under transportsLock.
     */
    private List<Transport> snapshotTransports() {
        synchronized (transportsLock) {
            return new ArrayList<>(transports.values());
        }
    }

    @Override
    public void onNotify(SignalType event, JSONObject data) {
        // Called on the signaling thread. Posting moves all notification handling onto the room
        // thread in arrival order.
        handler.post(() -> dispatchNotify(event, data));
    }

    /**
     * The array-carrying events pass optJSONArray, which yields null when the key is absent. The
     * parse helpers turn null into an empty list, so such events are ignored.
     */
    private void dispatchNotify(SignalType event, JSONObject data) {
        switch (event) {
            case DISCONNECT:
                handleDisconnected(data);
                break;
            case ON_PLAYER_IN:
                handlePlayerIn(data);
                break;
            case ON_PLAYER_OUT:
                handlePlayerOut(data);
                break;
            case ON_ADD_TRACKS:
                handleAddTracks(data.optJSONArray("tracks"));
                break;
            case ON_REMOVE_TRACKS:
                handleRemoveTracks(data.optJSONArray("tracks"));
                break;
            case MUTE_TRACKS:
                handleMuteTracks(data.optJSONArray("tracks"));
                break;
            case ON_MESSAGE:
                handleCustomMessages(data.optJSONArray("messages"));
                break;
            case ON_QOS_MESSAGE:
                handleQosMessages(data.optJSONArray("messages"));
                break;
            case ON_SUB_PROFILE_CHANGED:
                handleSubProfileChange(data);
                break;

            case ON_PLAYER_RECONNECT_NOTIFY:
                handlePlayerReconnect(data);
                break;
            case ON_PLAYER_RECONNECT_IN_NOTIFY:
                handlePlayerReconnectIn(data);
                break;
            case FORWARD_JOB_CONNECTED:
                handleForwardJobConnected(data);
                break;
            case FORWARD_JOB_DISCONNECTED:
                handleForwardJobDisconnected(data);
                break;
            case MERGE_JOB_CONNECTED:
                handleMergeJobConnected(data);
                break;
            case MERGE_JOB_DISCONNECTED:
                handleMergeJobDisconnected(data);
                break;
            default:
                break;
        }

    }

    /**
     * Destroys and drops every local track, releases the TransportManager, unsubscribes from
     * signaling and stops network monitoring. Quitting the looper discards any work still posted
     * to the handler.
     */
    public void destroy() {
        Logger.info(TAG, "destroy()");
        for (LocalTrackBase track : localTracks.values()) {
            track.destroy();
        }
        localTracks.clear();
        transportManager.release();
        signaling.removeListener(this);
        handler.getLooper().quit();
        NetworkMonitor.getInstance().removeObserver(connectionTypeObserver);
        NetworkMonitor.getInstance().stopMonitoring();
        qualityMonitor.setNetworkQualityListener(null);
    }

    public StatsProvider getQualityMonitor() {
        return qualityMonitor;
    }

    /**
     * Writes mode and role directly, without posting to the handler thread.
     */
    public void setClientConfig(QNRTCClientConfig config) {
        roleState.mode = config.getMode();
        roleState.role = config.getRole();
    }

    /**
     * Decides on the handler thread. In RTC mode it fails with 24001. If the role is unchanged,
     * only the options are stored and success is reported. Before joining, the new role is stored
     * and sent as privileges in the next AUTH. Otherwise the options are stored and a privilege
     * request is made, and the server's answer sets the final role.
     */
    public void setClientRole(final QNClientRole role, final QNClientRoleOptions options, final QNClientRoleResultCallback callback, PublishTransport asyncRunner) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (roleState.mode == QNClientMode.RTC) {
                    if (callback != null) {
                        callback.onError(24001, "setClientRole is not available for current client mode: QNClientMode.RTC");
                    }
                    Logger.error(TAG, "setClientRole is not available for current client mode: QNClientMode.RTC");
                } else if (roleState.role == role) {
                    if (options != null) {
                        roleState.options = options;
                    }
                    if (callback != null) {
                        callback.onResult(role);
                    }
                } else if (leftRoom) {
                    roleState.role = role;
                    if (options != null) {
                        roleState.options = options;
                    }
                    if (callback != null) {
                        callback.onResult(role);
                    }
                } else {
                    if (options != null) {
                        roleState.options = options;
                    }
                    EventReporter.getInstance().reportSetClientRole(role, roleState.options);
                    requestRoleChange(role, callback);
                }
            }
        };
        // The decision always starts on the handler thread. When asyncRunner is given, the task is
        // handed to its execute method instead of running inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (asyncRunner == null) {
                    task.run();
                } else {
                    asyncRunner.execute(task);
                }
            }
        });
    }

    /**
     * Scans by each track's getTrackID rather than using the map key. A null or empty ID returns
     * null without scanning.
     */
    public LocalTrackBase getLocalTrack(String trackID) {
        if (TextUtils.isEmpty(trackID)) {
            return null;
        }
        LocalTrackBase localTrack = null;
        for (LocalTrackBase track : localTracks.values()) {
            if (trackID.equals(track.getTrackID())) {
                localTrack = track;
                break;
            }
        }
        return localTrack;
    }

    public List<QNLocalTrack> getLocalTracks() {
        return new ArrayList<>(localTracks.values());
    }

    /**
     * Collects the local tracks of every PublishTransport in the transport snapshot. Subscribe
     * transports contribute nothing.
     */
    public List<QNTrack> getPublishedTracks() {
        List<QNTrack> tracks = new ArrayList<>();
        for (Transport transport : snapshotTransports()) {
            if (transport instanceof PublishTransport) {
                tracks.addAll(((PublishTransport) transport).getLocalTracks());
            }
        }
        return new ArrayList<>(tracks);
    }

    public RTCRemoteUser getRemoteUserById(String userID) {
        synchronized (playersLock) {
            return remoteUsers.get(userID);
        }
    }

    /**
     * Returns the first track that any remote user's findTrack matches, or null if none does.
     */
    public RemoteTrack getRemoteTrack(String trackID) {
        RemoteTrack remoteTrack = null;
        for (RTCRemoteUser user : snapshotRemoteUsers()) {
            remoteTrack = user.findTrack(trackID);
            if (remoteTrack != null) {
                break;
            }
        }
        return remoteTrack;
    }

    /**
     * Scans a snapshot comparing getUserID, rather than using the map key as getRemoteUserById
     * does.
     */
    public QNRemoteUser findRemoteUser(String userID) {
        for (RTCRemoteUser user : snapshotRemoteUsers()) {
            if (user.getUserID().equals(userID)) {
                return user;
            }
        }
        return null;
    }

    public List<QNRemoteUser> getRemoteUsers() {
        return new ArrayList<>(snapshotRemoteUsers());
    }

    /**
     * reset() clears reconnect and auth state before the new token is stored. The connection
     * itself starts asynchronously on the handler thread.
     */
    public void joinRoom(String joinToken, String userData) {
        Logger.info(TAG, "joinRoom()");
        reset();
        this.joinToken = joinToken;
        this.userData = userData;
        EventReporter.getInstance().reportJoinRoom(this.joinToken, this.userData, roleState);
        handler.post(this::connectRoom);
    }

    /**
     * leftRoom is cleared before entry begins, so errors raised during entry can still run
     * leaveRoom. With a positive delay, for example 2000 ms, onConnecting fires at 1000 ms and
     * room entry starts at 2000 ms.
     */
    private void connectRoom() {
        if (delayJoinMillis > 0) {
            Logger.warn(TAG, "delay join. expect happened in MockTest, if not, please check!!!");
            leftRoom = false;
            handler.postDelayed(this::notifyJoinStart, delayJoinMillis / 2);
            handler.postDelayed(this::requestRoomEntry, delayJoinMillis);
        } else {
            leftRoom = false;
            if (listener != null) {
                listener.onConnecting();
            }
            requestRoomEntry();
        }
    }

    private void notifyJoinStart() {
        if (listener != null) {
            listener.onConnecting();
        }
    }

    /**
     * Runs on the handler thread. A failing parseToken or queryRoomAccess reports onRoomError and
     * stops. On success, userId, roomName and appId are used for reporting and logging, and
     * signaling connects with roomToken. handleAuthError can run this again after a delay.
     */
    private void requestRoomEntry() {
        RtcResult result = parseToken(joinToken);
        if (result.getCode() != 0) {
            notifyError(result);
            return;
        }
        EventReporter.getInstance().setRoomInfo(userId, roomName, appId);
        QNFileLogHelper.getInstance().setRoomInfoAndSave(userId, roomName, appId);
        long t = System.currentTimeMillis();
        result = queryRoomAccess(joinToken);
        EventReporter.getInstance().reportMcsAuth(t, result, joinToken, roomToken);
        if (result.getCode() != 0) {
            notifyError(result);
            return;
        }
        // Tracks created before the token was parsed carry the earlier userId, so each one is
        // given the newly parsed ID.
        for (LocalTrackBase track : localTracks.values()) {
            track.setUserID(userId);
        }
        EventReporter.getInstance().reportAccessInfo(accessInfo);
        Logger.info(TAG, "connect to vdn, room name : " + roomName + ", userId : " + userId + ", appID: " + appId);
        signaling.connect(roomToken);
    }

    public void auth() {
        Logger.info(TAG, "auth()");
        // Capability creation is asynchronous. SdpObserver.onCapabilityCreated posts the resulting
        // SDP back to the handler, which sends AUTH.
        handler.post(transportManager::createCapability);
    }

    /**
     * Each track gets a fresh ID from IdGenerator, which names both the media track and the
     * wrapper. Returns null without registering anything when the source cannot produce a media
     * track. The wrapper class is chosen by the source type.
     */
    public LocalTrackImpl createLocalTrack(TrackSource source, RtcEngine engine) {
        String trackID = String.valueOf(IdGenerator.nextId());
        MediaStreamTrack mediaTrack = source.createMediaStreamTrack(trackID);
        if (mediaTrack == null) {
            Logger.warn(TAG, "can't create media track for " + source.getSourceType().name());
            return null;
        }

        LocalTrackImpl track = null;

        QNSourceType type = source.getSourceType();

        switch (type) {
            case AUDIO_MICROPHONE:
                track = new MicrophoneAudioTrackImpl(trackID, mediaTrack, source, engine);
                break;
            case AUDIO_EXTERNAL:
                track = new CustomAudioTrackImpl(trackID, mediaTrack, source, engine);
                break;
            case VIDEO_CAMERA:
                track = new CameraVideoTrackImpl(trackID, mediaTrack, source, engine);
                break;
            case VIDEO_SCREEN:
                track = new ScreenVideoTrackImpl(trackID, mediaTrack, source, engine);
                break;
            case VIDEO_EXTERNAL:
                track = new CustomVideoTrackImpl(trackID, mediaTrack, source, engine);
                break;
            default:
                break;
        }
        // userId may not be set yet at this point. requestRoomEntry overwrites it on every
        // registered track once the token is parsed.
        track.setUserID(userId);

        localTracks.put(trackID, track);
        return track;
    }

    public void removeLocalTrack(LocalTrackBase track) {
        if (track == null) {
            return;
        }
        // Only removes the track from the map. The track itself is not destroyed here.
        localTracks.remove(track.getTrackID());
    }

    /**
     * Needs serverRtpCaps from a successful auth. The new transport gets the configured transport
     * policy and the bitrate limits from auth, and it is in the transport map before start(), so
     * snapshots include it from the start.
     */
    public PublishTransport createPublishTransport() {
        if (TextUtils.isEmpty(serverRtpCaps)) {
            Logger.error(TAG, "createPubTransport error, server rtpCaps empty.");
            return null;
        }
        PublishTransport pubTransport = new PublishTransport(signaling, transportCallbacks, serverRtpCaps, peerFactory);
        pubTransport.setTransportPolicy(setting.getTransportPolicy());
        pubTransport.setBitrateLimits(maxVideoKbps, defaultAudioKbps, defaultVideoKbps);
        synchronized (transportsLock) {
            transports.put(pubTransport.getId(), pubTransport);
        }
        pubTransport.start();
        return pubTransport;
    }

    /**
     * Same flow as createPublishTransport, but no bitrate limits are applied.
     */
    public SubscribeTransport createSubscribeTransport() {
        if (TextUtils.isEmpty(serverRtpCaps)) {
            Logger.error(TAG, "createSubTransport error, server rtpCaps empty.");
            return null;
        }
        SubscribeTransport subTransport = new SubscribeTransport(signaling, transportCallbacks, serverRtpCaps, peerFactory);
        subTransport.setTransportPolicy(setting.getTransportPolicy());
        synchronized (transportsLock) {
            transports.put(subTransport.getId(), subTransport);
        }
        subTransport.start();
        return subTransport;
    }

    /**
     * Takes the transport out of the map under the lock, then releases it outside the lock.
     */
    public void removeTransport(PublishTransport transport) {
        if (transport == null) {
            return;
        }
        synchronized (transportsLock) {
            transports.remove(transport.getId());
        }
        transport.release();
    }

    /**
     * Does nothing if already left, which makes repeated calls harmless. onRoomClosed fires before
     * users and transports are released and signaling disconnects. lastMsgSn is cleared so the
     * next auth sends no "msgsn".
     */
    public void leaveRoom(int code) {
        Logger.info(TAG, "leaveRoom code " + code + " leaved " + leftRoom);
        if (leftRoom) {
            return;
        }
        if (listener != null) {
            listener.onRoomClosed(code);
        }
        synchronized (playersLock) {
            for (RTCRemoteUser user : remoteUsers.values()) {
                user.release();
            }
            remoteUsers.clear();
        }
        synchronized (transportsLock) {
            for (Transport transport : transports.values()) {
                transport.release();
            }
            transports.clear();
        }

        signaling.disconnect();
        EventReporter.getInstance().reportLeaveRoom(code);

        lastMsgSn = 0;
        leftRoom = true;
    }

    /**
     * The start time is recorded for handleForwardJobConnected or handleForwardJobCreated to
     * report. A repeated stream ID overwrites the earlier time.
     */
    public void createForwardJob(QNDirectLiveStreamingConfig config) {
        signaling.sendRequest(SignalType.CREATE_FORWARD_JOB, config.toJsonObject(), this);
        forwardJobStartTimes.put(config.getStreamID(), System.currentTimeMillis());
    }

    public void createMergeJob(QNTranscodingLiveStreamingConfig config) {
        signaling.sendRequest(SignalType.CREATE_MERGE_JOB, config.toJsonObject(), this);
        mergeJobStartTimes.put(config.getStreamID(), System.currentTimeMillis());
    }

    /**
     * "msgid" is omitted for an empty ID and "target" for a null list. An empty list still sends
     * an empty target array. The message is sent with send, so no response is handled.
     */
    public void sendMessage(List<String> userIdList, String type, String messageId, String text) {
        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(messageId)) {
            JsonUtil.put(body, "msgid", messageId);
        }
        if (userIdList != null) {
            JSONArray array = new JSONArray();
            for (String user : userIdList) {
                array.put(user);
            }
            JsonUtil.put(body, "target", array);
        }
        JsonUtil.put(body, "type", type);
        JsonUtil.put(body, "text", text);
        signaling.send(SignalType.SEND_MESSAGE, body);
    }

    public void startMediaRelay(QNMediaRelayConfiguration configuration, QNConnectionState state, QNMediaRelayResultCallback callback) {
        mediaRelay.startRelay(configuration, roleState, state, handler, callback);
    }

    public void updateMediaRelay(QNMediaRelayConfiguration configuration, QNConnectionState state, QNMediaRelayResultCallback callback) {
        mediaRelay.updateRelay(configuration, roleState, state, handler, callback);
    }

    public void stopMediaRelay(QNConnectionState state, QNMediaRelayResultCallback callback) {
        mediaRelay.stopRelay(roleState, state, callback);
    }

    /**
     * The qos object goes out as a string inside the body, which is why parseQosMessage parses the
     * "qos" field a second time. The room is the response callback, but handleResponse does
     * nothing for SEND_QOS_MESSAGE.
     */
    public void sendQosMessage(List<String> userIdList, String messageId, JSONObject qos) {
        JSONObject body = new JSONObject();
        if (!TextUtils.isEmpty(messageId)) {
            JsonUtil.put(body, "msgid", messageId);
        }
        if (userIdList != null) {
            JSONArray array = new JSONArray();
            for (String user : userIdList) {
                array.put(user);
            }
            JsonUtil.put(body, "target", array);
        }
        JsonUtil.put(body, "qos", qos.toString());
        signaling.sendRequest(SignalType.SEND_QOS_MESSAGE, body, this);
    }

    /**
     * AUDIENCE requests SUBSCRIBE only, and every other role requests SUBSCRIBE plus PUBLISH. The
     * resulting role comes from the granted set rather than the request: BROADCASTER if a binary
     * search finds PUBLISH, otherwise AUDIENCE.
     */
    private void requestRoleChange(QNClientRole role, QNClientRoleResultCallback callback) {
        PrivilegeRequest request = new PrivilegeRequest(PrivilegeAction.SET);
        request.addPrivilege(Privilege.SUBSCRIBE);
        if (role != QNClientRole.AUDIENCE) {
            request.addPrivilege(Privilege.PUBLISH);
        }
        signaling.sendRequest(PrivilegeRequest.TYPE, request.toJson(), new SignalCallback() {
            @Override
            public void onResponse(SignalType event, RtcResult result, JSONObject data) {
                QNClientRole updated = QNClientRole.AUDIENCE;
                PrivilegeSet privileges = new PrivilegeSet(data);
                if (Arrays.binarySearch(privileges.getPrivileges(), Privilege.PUBLISH) >= 0) {
                    updated = QNClientRole.BROADCASTER;
                }
                roleState.role = updated;
                if (callback != null) {
                    callback.onResult(updated);
                }
            }

            @Override
            public void onFailure(SignalType event, RtcResult result, JSONObject data) {
                if (callback != null) {
                    callback.onError(result.getCode(), result.getMessage());
                }
            }
        });
    }

    @Override
    protected void reset() {
        // Besides the base reset, clears the auth timer and the reconnect token so the next AUTH
        // starts a fresh session.
        super.reset();
        authStartTime = 0;
        reconnectToken = 0;
    }

    private void notifyError(RtcResult error) {
        if (listener != null) {
            listener.onRoomError(error);
        }
    }

    /**
     * Set when AUTH is sent and reported together with the AUTH response.
     */
    private long authStartTime;
    /**
     * Highest custom-message sequence number seen, kept by parseCustomMessage. It is sent as
     * "msgsn" on later auths while above zero and cleared by leaveRoom.
     */
    private long lastMsgSn;
    /**
     * Code 0 (or a missing code) is only logged. Any other code first leaves the room, which fires
     * onRoomClosed. Then 10006 becomes onKickedOut with "kickedid", and every other code,
     * including 10005, becomes onRoomError with the server's "error" text.
     */
    private void handleDisconnected(JSONObject data) {
        Logger.info(TAG, "handleDisconnected()");
        int code = data.optInt("code");
        String message = data.optString("error");
        if (code == 0) {
            Logger.info(TAG, "normally leave room");
        } else {
            leaveRoom(code);
            String kickedTo = data.optString("kickedid");
            if (code == 10006) {
                Logger.info(TAG, "kicked out by server");
                if (listener != null) {
                    listener.onKickedOut(kickedTo);
                }
            } else {
                if (code == 10005) {
                    Logger.info(TAG, "room closed by server");
                } else {
                    Logger.warn(TAG, "unknown disconnect error code ");
                }

                if (listener != null) {
                    listener.onRoomError(new RtcResult(code, message));
                }
            }
        }
    }

    /**
     * Ignores a missing ID and the local user's own ID. For a known user the existing object, and
     * so its tracks, is kept and only userData is updated. relayRoom is used only for new users.
     * onRemoteUserJoined fires in both cases.
     */
    private void handlePlayerIn(JSONObject data) {
        Logger.info(TAG, "handlePlayerIn()");
        if (data == null) {
            return;
        }
        String userID = data.optString("playerid");
        String userData = data.optString("playerdata");
        String relayRoom = data.optString("relayRoom");
        if (TextUtils.isEmpty(userID)) {
            Logger.warn(TAG, "skip, can't find user id, please check!!!");
            return;
        }
        if (userID.equals(userId)) {
            // player in is self
            return;
        }
        RTCRemoteUser user;
        synchronized (playersLock) {
            if (remoteUsers.containsKey(userID)) {
                user = remoteUsers.get(userID);
                user.setUserData(userData);
            } else {
                user = new RTCRemoteUser(userID, userData, relayRoom);
            }
            remoteUsers.put(userID, user);
        }
        if (listener != null) {
            listener.onRemoteUserJoined(user);
        }
    }

    /**
     * The user is removed under the lock first, so an unknown or repeated leave returns early
     * without any callback.
     */
    private void handlePlayerOut(JSONObject data) {
        Logger.info(TAG, "handlePlayerOut()");
        if (data == null) {
            return;
        }
        String userID = data.optString("playerid");
        if (TextUtils.isEmpty(userID)) {
            Logger.warn(TAG, "skip, can't find user id, please check!!!");
            return;
        }
        RTCRemoteUser user;
        synchronized (playersLock) {
            user = remoteUsers.remove(userID);
        }
        if (user == null) {
            return;
        }
        removeRemoteUser(user);
    }

    /**
     * Also used for users found missing during auth reconciliation. Tracks are removed first, so
     * subscribe transports drop them and onRemoteUnpublished arrives before onRemoteUserLeft.
     */
    private void removeRemoteUser(RTCRemoteUser user) {
        List<RemoteTrack> removedTracks = user.getTracks();
        if (!removedTracks.isEmpty()) {
            removeTracksFromUser(user, removedTracks);
        }
        user.clearTracks();
        synchronized (playersLock) {
            remoteUsers.remove(user.getUserID());
        }
        if (listener != null) {
            listener.onRemoteUserLeft(user);
        }
    }

    /**
     * Reconnect notices are passed on only for users already in the map. Unknown IDs are logged
     * and dropped.
     */
    private void handlePlayerReconnect(JSONObject data) {
        Logger.info(TAG, "handlePlayerReconnect");
        if (data == null) {
            return;
        }
        String userID = data.optString("playerid");
        if (TextUtils.isEmpty(userID)) {
            Logger.warn(TAG, "skip, can't find userd id, please check!!!");
            return;
        }
        RTCRemoteUser user;
        synchronized (playersLock) {
            user = remoteUsers.get(userID);
        }
        if (user == null) {
            Logger.warn(TAG, "skip, user " + userID + " does not in remote user list!");
            return;
        }
        if (listener != null) {
            listener.onRemoteUserReconnecting(user);
        }
    }

    private void handlePlayerReconnectIn(JSONObject data) {
        Logger.info(TAG, "handlePlayerReconnectIn");
        if (data == null) {
            return;
        }
        String userID = data.optString("playerid");
        if (TextUtils.isEmpty(userID)) {
            Logger.warn(TAG, "skip, can't find user id, please check!!!");
            return;
        }
        RTCRemoteUser user;
        synchronized (playersLock) {
            user = remoteUsers.get(userID);
        }
        if (user == null) {
            Logger.warn(TAG, "skip, user " + userID + " does not in remote user list!");
            return;
        }
        if (listener != null) {
            listener.onRemoteUserReconnected(user);
        }
    }

    /**
     * The connection latency is reported from the recorded start time to now. Without a recorded
     * time both ends are now, so the reported duration is zero.
     */
    private void handleForwardJobConnected(JSONObject data) {
        Logger.info(TAG, "handleForwardJobConnected");
        if (data == null) {
            return;
        }
        String streamID = data.optString("id");
        Long forwardJobStartTime = forwardJobStartTimes.remove(streamID);
        EventReporter.getInstance().reportCreateForwardJob(forwardJobStartTime == null ? System.currentTimeMillis() : forwardJobStartTime, System.currentTimeMillis(), streamID, new RtcResult(0, ""));
        if (listener != null) {
            listener.onForwardJobCreated(streamID);
        }
    }

    private void handleForwardJobDisconnected(JSONObject data) {
        Logger.info(TAG, "handleForwardJobDisconnected");
        if (data == null) {
            return;
        }
        String streamID = data.optString("id");
        if (listener != null) {
            listener.onForwardJobStopped(streamID);
        }
    }

    private void handleMergeJobConnected(JSONObject data) {
        Logger.info(TAG, "handleMergeJobConnected");
        if (data == null) {
            return;
        }
        String streamID = data.optString("id");
        Long mergeJobStartTime = mergeJobStartTimes.remove(streamID);
        EventReporter.getInstance().reportCreateMergeJob(mergeJobStartTime == null ? System.currentTimeMillis() : mergeJobStartTime, System.currentTimeMillis(), streamID, new RtcResult(0, ""));
        if (listener != null) {
            listener.onMergeJobCreated(streamID);
        }
    }

    /**
     * Mirrors handleMergeJobConnected's checks, but only notifies onMergeJobStopped.
     */
    private void handleMergeJobDisconnected(JSONObject data) {
        Logger.info(TAG, "handleForwardJobDisconnected");
        if (data == null) {
            return;
        }
        String streamID = data.optString("id");
        if (listener != null) {
            listener.onMergeJobStopped(streamID);
        }
    }

    /**
     * Every parsed track is offered to every remote user. RTCRemoteUser.addTracks decides which
     * ones apply to that user.
     */
    private void handleAddTracks(JSONArray jsonArray) {
        Logger.info(TAG, "handleAddTracks()");
        List<RemoteTrack> addTracks = parseTrackInfos(jsonArray);
        if (addTracks.isEmpty()) {
            return;
        }
        for (RTCRemoteUser user : snapshotRemoteUsers()) {
            addTracksToUser(user, addTracks);
        }
    }

    /**
     * addTracks fills realTracks with the newly added tracks and replacedTracks with those
     * displaced. Replaced tracks are announced as removed before the new ones are announced as
     * published, so subscribe transports drop the old ones first.
     */
    private void addTracksToUser(RTCRemoteUser user, List<RemoteTrack> addTracks) {
        List<RemoteTrack> realTracks = new ArrayList<>();
        List<RemoteTrack> replacedTracks = new ArrayList<>();
        user.addTracks(addTracks, realTracks, replacedTracks);
        if (!replacedTracks.isEmpty()) {
            notifyTracksRemoved(user.getUserID(), replacedTracks);
        }

        if (!realTracks.isEmpty()) {
            if (listener != null) {
                listener.onRemotePublished(user.getUserID(), new ArrayList<>(realTracks));
            }
        }
    }

    private void handleRemoveTracks(JSONArray jsonArray) {
        Logger.info(TAG, "handleRemoveTrack()");
        List<RemoteTrack> removeTracks = parseTrackInfos(jsonArray);
        if (removeTracks.isEmpty()) {
            return;
        }
        for (RTCRemoteUser user : snapshotRemoteUsers()) {
            removeTracksFromUser(user, removeTracks);
        }
    }

    /**
     * Only the tracks the user actually removed are forwarded. notifyTracksRemoved returns early
     * when none were removed.
     */
    private void removeTracksFromUser(RTCRemoteUser user, List<RemoteTrack> removeTracks) {
        List<RemoteTrack> realTracks = user.removeTracks(removeTracks);
        notifyTracksRemoved(user.getUserID(), realTracks);
    }

    /**
     * Every subscribe transport is told to drop the tracks, then the listener receives a copy of
     * the list.
     */
    private void notifyTracksRemoved(String userID, List<RemoteTrack> removedTracks) {
        if (removedTracks.isEmpty()) {
            return;
        }

        for (Transport transport : snapshotTransports()) {
            if (transport instanceof SubscribeTransport) {
                ((SubscribeTransport) transport).removeRemoteTracks(removedTracks);
            }
        }

        if (listener != null) {
            listener.onRemoteUnpublished(userID, new ArrayList<>(removedTracks));
        }
    }

    /**
     * Each user updates the mute state only for its own matching tracks. Users with no change
     * trigger no callback.
     */
    private void handleMuteTracks(JSONArray jsonArray) {
        Logger.info(TAG, "handleMuteTrack()");
        List<RemoteTrack> muteTracks = parseTrackInfos(jsonArray);
        if (muteTracks.isEmpty()) {
            return;
        }

        for (RTCRemoteUser user : snapshotRemoteUsers()) {
            List<RemoteTrack> realTracks = user.updateMuteState(muteTracks);
            if (realTracks.isEmpty()) {
                continue;
            }
            if (listener != null) {
                listener.onRemoteMuted(user.getUserID(), new ArrayList<>(realTracks));
            }
        }
    }

    /**
     * Parsing also advances lastMsgSn, even for messages that end up ignored when there is no
     * listener.
     */
    private void handleCustomMessages(JSONArray jsonArray) {
        Logger.info(TAG, "handleCustomMessage()");
        List<QNCustomMessage> messages = parseCustomMessages(jsonArray);
        if (messages.isEmpty()) {
            return;
        }
        if (listener != null) {
            listener.onMessageReceived(messages);
        }
    }

    /**
     * Builds a bare video track carrying only the ID to look up matches through each user's
     * updateProfile. The profile name is uppercased with the English locale before the enum
     * lookup, which avoids locale-specific case rules.
     */
    private void handleSubProfileChange(JSONObject data) {
        Logger.info(TAG, "handleSubProfileChange()");
        if (data == null) {
            Logger.warn(TAG, "handleSubProfileChange() null item");
            return;
        }
        String trackID = data.optString("trackid");
        String profile = data.optString("profile");
        if (TextUtils.isEmpty(trackID) || TextUtils.isEmpty(profile)) {
            Logger.warn(TAG, "handleSubProfileChange() invalid track " + trackID + " profile " + profile);
            return;
        }
        EventReporter.getInstance().reportProfileChange(data);
        RemoteTrack track = new RemoteVideoTrackImpl(DnsProvider.get());
        track.setTrackID(trackID);
        track.setKind(QNTrackKind.VIDEO);
        for (RTCRemoteUser user : snapshotRemoteUsers()) {
            RemoteTrack realTrack = user.updateProfile(track, QNTrackProfile.valueOf(profile.toUpperCase(Locale.ENGLISH)));
            if (realTrack == null) {
                continue;
            }
            if (listener != null) {
                listener.onSubscribedProfileChanged(user.getUserID(), Collections.singletonList(realTrack));
            }
        }
    }

    /**
     * A message yielding no stats is skipped. For the rest, the sender found from the first stat's
     * userId gets its last-QoS time stamped. The collected stats go to the quality monitor and the
     * listener only when a listener is set, even if the list is empty.
     */
    private void handleQosMessages(JSONArray jsonArray) {
        if (jsonArray == null) {
            return;
        }
        List<TrackStats> allQosStats = new LinkedList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            List<TrackStats> qosStats = parseQosMessage(item);
            if (qosStats == null || qosStats.size() == 0) {
                continue;
            }

            RTCRemoteUser user = getRemoteUserById(qosStats.get(0).userId);
            if (user != null) {
                user.setLastQosTime(System.currentTimeMillis());
            }

            allQosStats.addAll(qosStats);
        }
        if (listener != null) {
            qualityMonitor.updateRemoteStats(allQosStats);
            listener.onRemoteStatisticsUpdated(allQosStats);
        }
    }

    /**
     * A pending one-shot token is preferred and then cleared, so retries and reconnects fall back
     * to roomToken. BROADCASTER requests PUBLISH and SUBSCRIBE, and every other role requests
     * SUBSCRIBE only. reconntoken and msgsn are added only when above zero.
     */
    private void sendAuth(String capsdp) {
        authStartTime = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        if (!TextUtils.isEmpty(token)) {
            JsonUtil.put(data, "token", token);
            token = null;
        } else {
            JsonUtil.put(data, "token", roomToken);
        }
        if (reconnectToken > 0) {
            JsonUtil.put(data, "reconntoken", reconnectToken);
        }
        JsonUtil.put(data, "playerdata", userData);
        JsonUtil.put(data, "agent", "Android-" + IdGenerator.getModel() + "-" + Build.VERSION.SDK_INT);
        JsonUtil.put(data, "sdkversion", "4.0.3");
        JsonUtil.put(data, "capsdp", capsdp);
        if (lastMsgSn > 0) {
            JsonUtil.put(data, "msgsn", lastMsgSn);
        }
        JsonUtil.put(data, "supportdomain", true);
        JsonUtil.put(data, "supporttcc", true);
        JSONArray privilegeArray = new JSONArray();
        if (roleState.role == QNClientRole.BROADCASTER) {
            privilegeArray.put(Privilege.PUBLISH.getValue());
        }
        privilegeArray.put(Privilege.SUBSCRIBE.getValue());
        JsonUtil.put(data, "privileges", privilegeArray);
        signaling.sendRequest(SignalType.AUTH, data, this);
    }

    /**
     * Runs in order: store server caps and bitrate limits, adjust the FEC field trials, reconcile
     * remote users, reconcile this user's own tracks with the server's list, fire onConnected,
     * then reconcile remote tracks.
     */
    private void handleAuthSuccess(JSONObject data) {
        Logger.info(TAG, "auth success! ");

        reconnectToken = data.optInt("reconntoken", 0);

        serverRtpCaps = data.optString("rtpcaps");
        maxVideoKbps = data.optLong("maxvideokbps", -1);
        defaultAudioKbps = data.optLong("defaultaudiokbps", -1);
        defaultVideoKbps = data.optLong("defaultvideokbps", -1);
        // When the server caps lack "sendRsFecPayloadType", the field trials are reinitialized
        // with both RSFEC flags switched from Enabled to Disabled. The replace only takes effect
        // if FieldTrialConfig contains that exact substring.
        if (!serverRtpCaps.contains("sendRsFecPayloadType")) {
            PeerConnectionFactory.initializeFieldTrials(FieldTrialConfig.getFieldTrials().replace("WebRTC-RSFEC-01-Advertised/Enabled/WebRTC-RSFEC-01/Enabled/", "WebRTC-RSFEC-01-Advertised/Disabled/WebRTC-RSFEC-01/Disabled/"));
            Logger.debug(TAG, "Disable fec field for server reason");
        }

        // parseRemoteUsers excludes this user. listDifference compares through List.contains, that
        // is equals, so any known user absent from the server's list is removed along with their
        // tracks.
        if (data.has("players")) {
            JSONArray playersArray = data.optJSONArray("players");
            List<RTCRemoteUser> remotePlayers = parseRemoteUsers(playersArray, userId);
            List<RTCRemoteUser> diffUsers = listDifference(snapshotRemoteUsers(), remotePlayers);
            if (!diffUsers.isEmpty()) {
                for (RTCRemoteUser user : diffUsers) {
                    removeRemoteUser(user);
                }
                Logger.info(TAG, "remote players out while offline: " + diffUsers.toString());
            }
            // Known users keep their existing object with updated userData, and new users are
            // added. The joined callback fires for each listed user.
            synchronized (playersLock) {
                for (RTCRemoteUser user : remotePlayers) {
                    String remoteUserId = user.getUserID();
                    if (remoteUsers.containsKey(remoteUserId)) {
                        RTCRemoteUser originUser = remoteUsers.get(remoteUserId);
                        originUser.setUserData(user.getUserData());
                    } else {
                        remoteUsers.put(remoteUserId, user);
                    }

                    if (listener != null) {
                        listener.onRemoteUserJoined(user);
                    }
                }
                noRemoteUsers = remoteUsers.isEmpty();
            }
        }

        JSONArray tracksArray = data.optJSONArray("tracks");
        if (tracksArray != null && tracksArray.length() != 0) {
            // Only tracks whose "playerid" equals this user's ID survive parsing.
            List<TrackImpl> serverTracks = parseUserTracks(userId, tracksArray);
            if (!serverTracks.isEmpty()) {
                List<LocalTrackBase> publishedTracks = new ArrayList<>();
                for (Transport trackTransport : snapshotTransports()) {
                    if (trackTransport instanceof PublishTransport) {
                        publishedTracks.addAll(((PublishTransport) trackTransport).getLocalTracks());
                    }
                }
                // For each locally published track, the server's mute flag is compared with the
                // local one. Mismatches are pushed back with MUTE_TRACKS carrying the local state,
                // so the server follows the client.
                if (!publishedTracks.isEmpty()) {
                    List<LocalTrackBase> stateNotMatches = new ArrayList<>();
                    for (LocalTrackBase track : publishedTracks) {
                        if (TrackImpl.findMatchingTrack(serverTracks, track).isMuted() != track.isMutedLocally()) {
                            stateNotMatches.add(track);
                        }
                    }
                    if (!stateNotMatches.isEmpty()) {
                        Logger.warn(TAG, "mute-tracks that local track state don't match. " + stateNotMatches.toString());
                        JSONObject trackChanges = new JSONObject();
                        JSONArray changesArray = new JSONArray();
                        for (LocalTrackBase track : stateNotMatches) {
                            JSONObject trackChange = new JSONObject();
                            JsonUtil.put(trackChange, "trackid", track.getTrackID());
                            JsonUtil.put(trackChange, "muted", track.isMutedLocally());
                            changesArray.put(trackChange);
                        }
                        JsonUtil.put(trackChanges, "tracks", changesArray);
                        signaling.send(SignalType.MUTE_TRACKS, trackChanges);
                    }
                }
                // Server-side tracks of this user that no local publish transport holds any more.
                List<TrackImpl> unknownTracks = listDifference(serverTracks, new ArrayList<>(publishedTracks));
                // One report item per unpublished track, built lazily in toJson from the track's
                // ID and lowercased kind.
                List<ReportItem> rtcArgs = new ArrayList<>();
                if (!unknownTracks.isEmpty()) {
                    Logger.warn(TAG, "unpub-tracks that local pub transport don't contains. " + unknownTracks.toString());
                    JSONObject trackChanges = new JSONObject();
                    JSONArray changesArray = new JSONArray();
                    for (TrackImpl track : unknownTracks) {
                        JSONObject trackChange = new JSONObject();
                        JsonUtil.put(trackChange, "trackid", track.getTrackID());
                        changesArray.put(trackChange);
                        rtcArgs.add(new ReportItem() {
                            @Override
                            public JSONObject toJson() {
                                JSONObject uptArgs = new JSONObject();
                                JsonUtil.put(uptArgs, "track_id", track.getTrackID());
                                JsonUtil.put(uptArgs, "kind", track.getKind().name().toLowerCase(Locale.ENGLISH));
                                return uptArgs;
                            }
                        });
                    }
                    JsonUtil.put(trackChanges, "tracks", changesArray);
                    // Sent with send, so no response is handled. The report uses zero start and
                    // end times with a success result.
                    signaling.send(SignalType.UNPUB_TRACKS, trackChanges);
                    EventReporter.getInstance().reportUnpublishTracks(0, 0, rtcArgs, new RtcResult(0, ""), "auth diff with server");
                }
            }
        }

        // Fires after the local users and own tracks are reconciled, but before remote tracks are
        // reconciled.
        if (listener != null) {
            listener.onConnected();
        }

        if (tracksArray != null && tracksArray.length() != 0) {
            // For each user, tracks held locally but missing from the server's full list are
            // removed. Then the full list goes through addTracksToUser, which keeps only that
            // user's new or replacing tracks.
            List<RemoteTrack> allTracks = parseTrackInfos(tracksArray);
            for (RTCRemoteUser user : snapshotRemoteUsers()) {
                List<RemoteTrack> unPubTracks = listDifference(new ArrayList<>(user.getTracks()), allTracks);
                if (!unPubTracks.isEmpty()) {
                    removeTracksFromUser(user, unPubTracks);
                    Logger.info(TAG, "tracks unPub while offline: " + unPubTracks.toString());
                }
                addTracksToUser(user, allTracks);
            }
        }
    }

    /**
     * 21004 is reported as 21001 and the room is left. 10052 turns off signaling reconnect and
     * reruns requestRoomEntry after 1000 ms, which parses the token and queries access again.
     * 10004 and 10012 are reported as 21003 before leaving. Any other code is reported as is.
     * leaveRoom always gets the original code.
     */
    private void handleAuthError(RtcResult result) {
        Logger.error(TAG, "handleAuthError() " + result.toString());
        int authErrorCode = result.getCode();
        if (authErrorCode == 21004) {
            notifyError(new RtcResult(21001, result.getMessage()));
            leaveRoom(authErrorCode);
        } else if (authErrorCode == 10052) {
            signaling.setReconnect(false);
            handler.postDelayed(this::requestRoomEntry, 1000);
        } else if (authErrorCode == 10004 || authErrorCode == 10012) {
            notifyError(new RtcResult(21003, result.getMessage()));
            leaveRoom(authErrorCode);
        } else {
            notifyError(result);
            leaveRoom(result.getCode());
        }
    }

    @Override
    public void onResponse(SignalType event, final RtcResult result, JSONObject data) {
        final int code = result.getCode();
        // The code is captured on the signaling thread, and the rest of the handling runs on the
        // room thread.
        handler.post(() -> handleResponse(event, result, code, data));
    }

    /**
     * AUTH is timed from authStartTime and then split into success or error. Track stats and
     * job-creation results go to their handlers, and any other event is ignored.
     */
    private void handleResponse(SignalType event, RtcResult result, int code, JSONObject data) {
        if (event == SignalType.AUTH) {
            EventReporter.getInstance().reportSignalAuth(authStartTime, result, roomToken);
            if (code == 0) {
                handleAuthSuccess(data);
            } else {
                handleAuthError(result);
            }
        } else if (event == SignalType.GET_TRACK_PUB_STAT) {
            handleTrackPubStat(result, data);
        } else if (event == SignalType.CREATE_FORWARD_JOB) {
            handleForwardJobCreated(result, data);
        } else if (event == SignalType.CREATE_MERGE_JOB) {
            handleMergeJobCreated(result, data);
        }
    }

    /**
     * Only job-creation failures are handled, and they run on the calling thread rather than being
     * posted.
     */
    @Override
    public void onFailure(SignalType event, RtcResult result, JSONObject data) {
        if (event == SignalType.CREATE_FORWARD_JOB) {
            handleForwardJobCreated(result, data);
        } else if (event == SignalType.CREATE_MERGE_JOB) {
            handleMergeJobCreated(result, data);
        }
    }

    /**
     * A null result counts as success. Without data or a "tracks" array nothing is reported.
     */
    private void handleTrackPubStat(RtcResult result, JSONObject data) {
        if (result != null && result.getCode() != 0) {
            return;
        }
        JSONArray array = data != null ? data.optJSONArray("tracks") : null;
        if (array == null) {
            return;
        }
        List<TrackStats> stats = parseTrackStats(array);
        if (stats.size() > 0) {
            if (listener != null) {
                listener.onRemoteStatisticsUpdated(stats);
            }
        }
    }

    /**
     * Only failures are handled here; success arrives later as a JOB_CONNECTED notification. A
     * failure is reported with its duration and raised both as a room error and as a
     * live-streaming error for the stream ID.
     */
    private void handleForwardJobCreated(RtcResult result, JSONObject data) {
        if (result.getCode() != 0) {
            Logger.warn(TAG, "CreateForwardJob fail: " + result.toString());
            String streamId = data.optString("id");
            Long forwardJobStartTime = forwardJobStartTimes.remove(streamId);
            EventReporter.getInstance().reportCreateForwardJob(forwardJobStartTime == null ? System.currentTimeMillis() : forwardJobStartTime, System.currentTimeMillis(), streamId, result);
            notifyError(result);
            if (listener != null) {
                listener.onLiveStreamingError(streamId, result);
            }
        }
    }

    /**
     * Same failure handling as handleForwardJobCreated, using mergeJobStartTimes.
     */
    private void handleMergeJobCreated(RtcResult result, JSONObject data) {
        if (result.getCode() != 0) {
            Logger.warn(TAG, "CreateMergeJob fail: " + result.toString());
            String streamId = data.optString("id");
            Long mergeJobStartTime = mergeJobStartTimes.remove(streamId);
            EventReporter.getInstance().reportCreateMergeJob(mergeJobStartTime == null ? System.currentTimeMillis() : mergeJobStartTime, System.currentTimeMillis(), streamId, result);
            notifyError(result);
            if (listener != null) {
                listener.onLiveStreamingError(streamId, result);
            }
        }
    }

    /**
     * Keeps only items with a trackid whose playerid equals userId. Items without a playerid are
     * skipped quietly. The kind stays unset unless it is audio or video, ignoring case, and muted
     * is set only when the key is present.
     */
    private static List<TrackImpl> parseUserTracks(String userId, JSONArray remoteTracks) {
        List<TrackImpl> tracks = new ArrayList<>();
        if (remoteTracks == null) {
            return tracks;
        }
        for (int i = 0; i < remoteTracks.length(); i++) {
            JSONObject item = remoteTracks.optJSONObject(i);
            if (item == null) {
                Logger.warn(TAG, "skip, empty track info");
                continue;
            }

            String trackId = item.optString("trackid");
            if (TextUtils.isEmpty(trackId)) {
                Logger.warn(TAG, "skip, can't find trackid from track info");
                continue;
            }
            String playerId = item.optString("playerid");
            if (TextUtils.isEmpty(playerId)) {
                continue;
            } else if (!playerId.equals(userId)) {
                continue;
            }

            TrackImpl track = new TrackImpl();
            track.setTrackID(trackId);
            track.setUserID(playerId);
            track.setTag(item.optString("tag"));
            track.setMaster(item.optBoolean("master"));
            String kind = item.optString("kind");
            if (QNTrackKind.AUDIO.name().equalsIgnoreCase(kind)) {
                track.setKind(QNTrackKind.AUDIO);
            } else if (QNTrackKind.VIDEO.name().equalsIgnoreCase(kind)) {
                track.setKind(QNTrackKind.VIDEO);
            }
            if (item.has("muted")) {
                track.setMuted(item.optBoolean("muted"));
            }

            tracks.add(track);
        }
        return tracks;
    }

    /**
     * Anything not marked audio, including a missing kind, becomes a remote video track.
     * versionid, profiles and muted are applied only when present.
     */
    private static List<RemoteTrack> parseTrackInfos(JSONArray remoteTracks) {
        List<RemoteTrack> tracks = new ArrayList<>();
        if (remoteTracks == null) {
            return tracks;
        }
        for (int i = 0; i < remoteTracks.length(); i++) {
            JSONObject item = remoteTracks.optJSONObject(i);
            if (item == null) {
                Logger.warn(TAG, "skip, empty track info");
                continue;
            }

            String trackId = item.optString("trackid");
            if (TextUtils.isEmpty(trackId)) {
                Logger.warn(TAG, "skip, can't find trackid from track info");
                continue;
            }

            RemoteTrack track;
            String kind = item.optString("kind");
            if (QNTrackKind.AUDIO.name().equalsIgnoreCase(kind)) {
                track = new RemoteAudioTrackImpl(DnsProvider.get());
                track.setKind(QNTrackKind.AUDIO);
            } else {
                track = new RemoteVideoTrackImpl(DnsProvider.get());
                track.setKind(QNTrackKind.VIDEO);
            }

            track.setTrackID(trackId);
            track.setUserID(item.optString("playerid"));
            track.setTag(item.optString("tag"));
            track.setMaster(item.optBoolean("master"));
            if (item.has("muted")) {
                track.setMuted(item.optBoolean("muted"));
            }
            if (item.has("versionid")) {
                track.setVersionId(item.optString("versionid"));
            }
            if (item.has("profiles")) {
                JSONArray profilesArray = item.optJSONArray("profiles");
                track.setLayers(new ArrayList<>(RemoteTrack.parseProfiles(profilesArray)));
            }

            tracks.add(track);
        }
        return tracks;
    }

    /**
     * Null entries are skipped and any user matching userID is dropped. For example, players [me,
     * u1] with userID "me" give [u1].
     */
    private static List<RTCRemoteUser> parseRemoteUsers(JSONArray remoteUsers, String userID) {
        List<RTCRemoteUser> list = new ArrayList<>();
        if (remoteUsers == null) {
            return list;
        }
        for (int i = 0; i < remoteUsers.length(); i++) {
            JSONObject item = remoteUsers.optJSONObject(i);
            RTCRemoteUser remoteUser = parseRemoteUser(item);
            if (remoteUser == null) {
                continue;
            }
            String remoteUserID = remoteUser.getUserID();
            if (!remoteUserID.equals(userID)) {
                list.add(remoteUser);
            }
        }
        return list;
    }

    /**
     * A missing "playerid" gives an empty user ID, because optString returns "" for absent keys.
     */
    private static RTCRemoteUser parseRemoteUser(JSONObject remoteUser) {
        if (remoteUser == null) {
            Logger.warn(TAG, "skip, empty player info");
            return null;
        }
        String userId = remoteUser.optString("playerid");
        String userData = remoteUser.optString("playerdata");
        String relayRoom = remoteUser.optString("relayRoom");
        return new RTCRemoteUser(userId, userData, relayRoom);
    }

    /**
     * Returns left's items, in order, that right does not contain by equals, keeping duplicates.
     * For example, [a, b, a, c] minus [b] gives [a, a, c]. Each item costs a linear scan of right.
     */
    private static <E> List<E> listDifference(List<E> left, List<E> right) {
        List<E> difference = new ArrayList<>();
        for (E item : left) {
            if (right.contains(item)) {
                continue;
            }
            difference.add(item);
        }
        return difference;
    }

    private List<QNCustomMessage> parseCustomMessages(JSONArray jsonArray) {
        List<QNCustomMessage> list = new LinkedList<>();
        if (jsonArray == null) {
            return list;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            QNCustomMessage message = parseCustomMessage(jsonArray.optJSONObject(i));
            if (message == null) {
                continue;
            }

            list.add(message);
        }
        return list;
    }

    /**
     * lastMsgSn only moves upward. After sequence numbers 5 and then 3 it stays at 5, and a
     * missing "msgsn" reads as 0 and changes nothing.
     */
    private QNCustomMessage parseCustomMessage(JSONObject customMessage) {
        if (customMessage == null) {
            Logger.warn(TAG, "skip, empty custom message info");
            return null;
        }
        String messageId = customMessage.optString("msgid");
        String fromUserID = customMessage.optString("playerid");
        String content = customMessage.optString("text");
        long timestamp = customMessage.optLong("msgts");

        long sn = customMessage.optLong("msgsn");
        if (lastMsgSn < sn) {
            lastMsgSn = sn;
        }
        return new QNCustomMessage(messageId, fromUserID, content, timestamp);
    }

    /**
     * Stats are produced only for tracks some remote user currently owns. "fractionLost" goes into
     * the audio or video loss field according to that track's kind.
     */
    private List<TrackStats> parseTrackStats(JSONArray array) {
        List<TrackStats> stats = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String trackId = item != null ? item.optString("trackid") : null;
            if (trackId == null || trackId.isEmpty()) {
                continue;
            }
            RemoteTrack track = getRemoteTrack(trackId);
            if (track == null) {
                continue;
            }
            TrackStats stat = new TrackStats();
            stat.userId = track.getUserID();
            stat.trackId = track.getTrackID();
            if (track.isAudio()) {
                stat.audioLostRate = item.optInt("fractionLost");
                stat.kind = QNTrackKind.AUDIO;
            } else {
                stat.videoLostRate = item.optInt("fractionLost");
                stat.kind = QNTrackKind.VIDEO;
            }
            stats.add(stat);
        }
        return stats;
    }

    /**
     * The "qos" field is itself JSON text and is parsed again. The message-level networkGrade is
     * copied onto every track stat. A kind equal to VIDEO, ignoring case, is video and anything
     * else audio. A parse error is logged and the stats gathered so far are returned.
     */
    private List<TrackStats> parseQosMessage(JSONObject qosMessage) {
        if (qosMessage == null) {
            Logger.warn(TAG, "skip, empty qos message info");
            return null;
        }
        List<TrackStats> allStats = new ArrayList<>();

        String userId = qosMessage.optString("playerid");
        String qosMsg = qosMessage.optString("qos");

        JSONObject qos;
        if (qosMsg != null) {
            try {
                qos = new JSONObject(qosMsg);
                int networkGrade = qos.optInt("networkGrade");
                JSONArray qosArray = qos.optJSONArray("tracks_qos");
                for (int i = 0; qosArray != null && i < qosArray.length(); i++) {
                    TrackStats stat = new TrackStats();
                    stat.userId = userId;
                    stat.networkGrade = QNNetworkGrade.valueOf(networkGrade);
                    JSONObject item = qosArray.optJSONObject(i);
                    stat.trackId = item.optString("track");
                    stat.rtt = item.optInt("rtt");
                    stat.kind = item.optString("kind").equalsIgnoreCase(QNTrackKind.VIDEO.name()) ? QNTrackKind.VIDEO : QNTrackKind.AUDIO;

                    if (stat.kind.equals(QNTrackKind.VIDEO)) {
                        stat.videoLostRate = item.optInt("lostRate");
                    } else {
                        stat.audioLostRate = item.optInt("lostRate");
                    }

                    allStats.add(stat);
                }
            } catch (JSONException ex) {
                Logger.warn(TAG, "parse qos error " + ex.toString());
            }
        }
        return allStats;
    }

    /**
     * Returns INVALID for no stats or no connection. Otherwise it takes the largest positive RTT
     * and loss across all stats and grades the worse of the two. For example, RTT 60 with loss 3
     * gives GOOD, RTT 90 with loss 0 gives FAIR, and RTT 30 with loss 12 gives POOR.
     */
    private QNNetworkGrade calculateNetworkGrade(List<TrackStats> trackStats) {
        if (trackStats == null || trackStats.size() == 0 ||
                (connectionType != null && connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_NONE))) {
            return QNNetworkGrade.INVALID;
        } else {
            int maxRtt = 0;
            int maxLostRate = 0;
            for (TrackStats trackStat : trackStats) {
                if (trackStat.rtt > 0 && trackStat.rtt > maxRtt) {
                    maxRtt = trackStat.rtt;
                }

                if (trackStat.kind.equals(QNTrackKind.AUDIO) && trackStat.audioLostRate > 0 && trackStat.audioLostRate > maxLostRate) {
                    maxLostRate = trackStat.audioLostRate;
                }

                if (trackStat.kind.equals(QNTrackKind.VIDEO) && trackStat.videoLostRate > 0 && trackStat.videoLostRate > maxLostRate) {
                    maxLostRate = trackStat.videoLostRate;
                }
            }

            // 2G and 3G connections are always rated poor
            boolean slowNetwork = false;
            if (connectionType != null && (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G) || connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G))) {
                slowNetwork = true;
            }
            QNNetworkGrade grade = QNNetworkGrade.EXCELLENT;
            // Thresholds checked from worst to best: RTT over 100 or loss over 9 is POOR, over 80
            // or over 5 is FAIR, over 40 or over 1 is GOOD, and anything lower stays EXCELLENT.
            if (maxRtt > 100 || maxLostRate > 9) {
                grade = QNNetworkGrade.POOR;
            } else if (maxRtt > 80 || maxLostRate > 5) {
                grade = QNNetworkGrade.FAIR;
            } else if (maxRtt > 40 || maxLostRate > 1) {
                grade = QNNetworkGrade.GOOD;
            }
            return slowNetwork ? QNNetworkGrade.POOR : grade;
        }
    }

    /**
     * Bridges TransportManager to the room. The capability SDP is posted to the handler thread and
     * sent as AUTH's "capsdp", while errors go straight to the listener.
     */
    private class SdpObserver implements TransportManager.Callback {
        @Override
        public void onCapabilityCreated(SessionDescription sdp) {
            Logger.info(TAG, "cap:" + sdp.toString());
            handler.post(() -> sendCapability(sdp));
        }

        private void sendCapability(SessionDescription sdp) {
            sendAuth(sdp.description);
        }

        @Override
        public void onError(RtcResult error) {
            notifyError(error);
        }
    }

    /**
     * Reports a network change only when the type differs from the stored one, and the first
     * callback always counts as a change. The stored type then feeds calculateNetworkGrade.
     */
    private class ConnectionTypeObserver implements NetworkMonitor.NetworkObserver {
        @Override
        public void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            if (RTCRoom.this.connectionType == null || !RTCRoom.this.connectionType.equals(connectionType)) {
                EventReporter.getInstance().reportNetworkChange(connectionType, networkGrade);
            }
            RTCRoom.this.connectionType = connectionType;
        }
    }

    /**
     * Forwards transport events to the room listener, copying each list so the listener cannot
     * alter the transport's own.
     */
    private class TransportCallbacks implements TransportListener {
        @Override
        public void onTransportConnected(String transportId) {
            if (listener != null) {
                listener.onTransportReady(transportId);
            }
        }

        @Override
        public void onLocalTracksPublished(List<LocalTrackBase> tracks) {
            if (listener != null) {
                listener.onLocalPublished(new ArrayList<>(tracks));
            }
        }

        @Override
        public void onLocalTracksUnpublished(List<LocalTrackBase> tracks) {
            if (listener != null) {
                listener.onLocalUnpublished(new ArrayList<>(tracks));
            }
        }

        @Override
        public void onLocalTracksMuted(List<LocalTrackBase> tracks) {
            if (listener != null) {
                listener.onLocalMuted(new ArrayList<>(tracks));
            }
        }

        @Override
        public void onLocalTracksPublishFailed(List<LocalTrackBase> tracks) {
            if (listener != null) {
                listener.onLocalPublishFailed(new ArrayList<>(tracks));
            }
        }

        /**
         * Each user's markSubscribed returns only its own tracks from the batch. Users with none
         * get no onSubscribed callback.
         */
        @Override
        public void onRemoteTracksSubscribed(List<RemoteTrack> tracks) {
            if (listener == null) {
                return;
            }

            for (RTCRemoteUser user : snapshotRemoteUsers()) {
                List<RemoteTrack> subscribedTracks = user.markSubscribed(tracks);
                if (subscribedTracks.isEmpty()) {
                    continue;
                }

                listener.onSubscribed(user.getUserID(), new ArrayList<>(subscribedTracks));
            }
        }

        @Override
        public void onRemoteTracksUnsubscribed(List<RemoteTrack> tracks) {
            // Updates every user's subscription state without notifying the listener.
            for (RTCRemoteUser user : snapshotRemoteUsers()) {
                user.markUnsubscribed(tracks);
            }
        }

        /**
         * Only this user's stats are graded, from that single stat. Other users' stats are marked
         * INVALID. The stat object is modified in place before it is handed on.
         */
        @Override
        public void onTrackStats(TrackStats stat) {
            if (listener != null) {
                if (stat.userId.equals(userId)) {
                    stat.networkGrade = calculateNetworkGrade(Collections.singletonList(stat));
                } else {
                    stat.networkGrade = QNNetworkGrade.INVALID;
                }
                listener.onStatisticsUpdated(stat);
            }
        }

        /**
         * An empty batch does nothing. Otherwise the grade is recomputed, a change is reported,
         * and the result is broadcast to all users as a QoS message with the same "networkGrade"
         * and "tracks_qos" shape that parseQosMessage reads on the receiving side.
         */
        @Override
        public void onLocalStats(List<TrackStats> stats) {
            if (stats.size() > 0) {
                JSONObject quality = new JSONObject();
                QNNetworkGrade newGrade = calculateNetworkGrade(stats);
                if (networkGrade == null || !networkGrade.equals(newGrade)) {
                    EventReporter.getInstance().reportNetworkChange(connectionType, newGrade);
                }
                networkGrade = newGrade;
                qualityMonitor.updateNetworkGrade(networkGrade);
                JsonUtil.put(quality, "networkGrade", networkGrade.getValue());
                JSONArray tracksQos = new JSONArray();
                for (TrackStats qosStat : stats) {
                    tracksQos.put(qosStat.toJson());
                }
                JsonUtil.put(quality, "tracks_qos", tracksQos);
                sendQosMessage(null, "", quality);
            }
        }

        @Override
        public void onAudioStats(List<TrackStats> audioStats) {
            qualityMonitor.updateAudioStats(audioStats);
        }

        @Override
        public void onVideoStats(List<TrackStats> videoStats) {
            qualityMonitor.updateVideoStats(videoStats);
        }

        @Override
        public void onMediaTrack(String id, MediaStreamTrack track) {
            if (listener != null) {
                listener.onRemoteMediaTrackAdded(id, track);
            }
        }

        @Override
        public void onError(RtcResult error) {
            notifyError(error);
        }
    }
}
