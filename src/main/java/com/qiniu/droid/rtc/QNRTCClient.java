/*
 * Wraps an RtcEngine as the public room client. The constructor installs an EngineListener adapter
 * and the client config on the engine, and nearly every public method forwards its arguments
 * straight to the engine. Engine callbacks come back through that adapter, which reshapes them for
 * a QNClientEventListener: generic QNTrack lists are cast to remote track types, subscribed tracks
 * are split into audio and video lists, and disconnects and kick-outs become
 * QNConnectionDisconnectedInfo objects. Audio route changes go instead to an optional
 * QNRTCEventListener set after construction. The StatsProvider methods read the engine's
 * statistics object on each call.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.internal.EngineListener;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.stats.StatsProvider;
import com.qiniu.droid.rtc.stats.TrackStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class QNRTCClient implements StatsProvider {
    /**
     * Log tag used when checkToCallbackDisconnected logs a disconnect.
     */
    private static final String TAG = "QNRTCClient";

    /**
     * Engine that does the actual room, media and statistics work; set once in the constructor and
     * shared by every forwarding method and the statistics getters.
     */
    private final RtcEngine mEngine;
    /**
     * Receives room, user, track, message and relay events; it is final but may be null, so every
     * handler that uses it checks for null first.
     */
    private final QNClientEventListener mClientEventListener;

    /**
     * Optional listener used only by the audio route handler; it can be replaced at any time
     * through setRTCEventListener and may stay null.
     */
    private QNRTCEventListener mRTCEventListener;

    /**
     * Adapter the engine calls back into. Handlers with bodies translate engine events for the two
     * listeners, and the constructor installs it on the engine.
     */
    private EngineListener mEngineEventListener = new EngineListener() {
        @Override
        public void onError(int code, String errMsg) {

        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, int disconnectErrorCode,
                                             String errorMessage) {
            if (mClientEventListener != null) {
                if (state == QNConnectionState.DISCONNECTED) {
                    // 连接断开回调，根据断开 code 过滤处理
                    checkToCallbackDisconnected(disconnectErrorCode, errorMessage);
                } else {
                    // States other than DISCONNECTED carry no disconnect details, so the listener
                    // receives null info here.
                    mClientEventListener.onConnectionStateChanged(state, null);
                }
            }
        }

        public void onRoomLeft() {

        }

        @Override
        public void onRemoteUserJoined(String remoteUserId, String userData) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserJoined(remoteUserId, userData);
            }
        }

        @Override
        public void onRemoteUserReconnecting(String remoteUserId) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserReconnecting(remoteUserId);
            }
        }

        @Override
        public void onRemoteUserReconnected(String remoteUserId) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserReconnected(remoteUserId);
            }
        }

        @Override
        public void onRemoteUserLeft(String remoteUserId) {
            if (mClientEventListener != null) {
                mClientEventListener.onUserLeft(remoteUserId);
            }
        }

        @Override
        public void onLocalPublished(List<QNTrack> tracks) {

        }

        @Override
        public void onRemotePublished(final String remoteUserId, final List<QNTrack> tracks) {
            if (mClientEventListener != null) {
                // The engine reports generic QNTrack lists; getRemoteTrackList casts each element
                // to QNRemoteTrack into a new list before the listener sees it.
                mClientEventListener.onUserPublished(remoteUserId, getRemoteTrackList(tracks));
            }
        }

        @Override
        public void onRemoteUnpublished(final String remoteUserId, final List<QNTrack> tracks) {
            if (mClientEventListener != null) {
                // Unpublish events are converted the same way as publish events.
                mClientEventListener.onUserUnpublished(remoteUserId, getRemoteTrackList(tracks));
            }
        }

        @Override
        public void onRemoteUserMuted(String remoteUserId, List<QNTrack> tracks) {

        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNTrack> tracks) {
            if (mClientEventListener != null) {
                // Splits the subscribed tracks by isAudio. For [audio A, video V1, video V2] the
                // listener gets [A] and [V1, V2]; an empty input still calls back with two empty
                // lists.
                List<QNRemoteAudioTrack> audioTracks = new ArrayList<>();
                List<QNRemoteVideoTrack> videoTracks = new ArrayList<>();
                for (QNTrack track : tracks) {
                    if (track.isAudio()) {
                        audioTracks.add((QNRemoteAudioTrack) track);
                    } else {
                        videoTracks.add((QNRemoteVideoTrack) track);
                    }
                }
                mClientEventListener.onSubscribed(remoteUserId, audioTracks, videoTracks);
            }
        }

        @Override
        public void onSubscribedProfileChanged(String remoteUserId, List<QNTrack> tracks) {

        }

        @Override
        public void onStatisticsUpdated(TrackStats statistics) {

        }

        @Override
        public void onRemoteStatisticsUpdated(List<TrackStats> statistics) {

        }

        @Override
        public void onKickedOut(String userId) {
            if (mClientEventListener != null) {
                // A kick-out is reported as a DISCONNECTED state with reason KICKED_OUT, error
                // code 0 and a fixed message, bypassing the error-code mapping in
                // checkToCallbackDisconnected.
                QNConnectionDisconnectedInfo disconnectedInfo = new QNConnectionDisconnectedInfo();
                disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.KICKED_OUT;
                disconnectedInfo.errorCode = 0;
                disconnectedInfo.errorMessage = "You have been kicked out by server!";
                mClientEventListener.onConnectionStateChanged(QNConnectionState.DISCONNECTED, disconnectedInfo);
            }
        }

        @Override
        public void onAudioRouteChanged(QNAudioDevice device) {
            // Audio route changes are the only events delivered to the RTC event listener rather
            // than the client listener.
            if (mRTCEventListener != null) {
                mRTCEventListener.onAudioRouteChanged(device);
            }
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
            if (mClientEventListener != null) {
                mClientEventListener.onMessageReceived(message);
            }
        }

        @Override
        public void onMediaRelayStateChanged(String channelName, QNMediaRelayState state) {
            if (mClientEventListener != null) {
                mClientEventListener.onMediaRelayStateChanged(channelName, state);
            }
        }

        @Override
        public void onCreateMergeJobSuccess(String mergeStreamId) {

        }

        @Override
        public void onCreateForwardJobSuccess(String forwardJobId) {

        }
    };

    /**
     * Package-private, so clients are created from within this package. The engine listener and
     * config are installed before the client listener is stored; until that assignment the
     * handlers' null checks drop client events.
     */
    QNRTCClient(RtcEngine engine, QNRTCClientConfig config, QNClientEventListener listener) {
        mEngine = engine;
        mEngine.setEngineListener(mEngineEventListener);
        mEngine.setClientConfig(config);
        mClientEventListener = listener;
    }

    /**
     * 设置 QNRTCEvent 回调监听器
     *
     * @param listener QNRTCEventListener 回调
     */
    public void setRTCEventListener(QNRTCEventListener listener) {
        mRTCEventListener = listener;
    }

    /**
     * 设置自动订阅标志
     */
    public void setAutoSubscribe(boolean enabled) {
        mEngine.setAutoSubscribe(enabled);
    }

    /**
     * 设置当前用户角色
     *
     * @param clientRole 用户角色
     * @param callback   切换用户角色，结果回调
     */
    public void setClientRole(QNClientRole clientRole, QNClientRoleResultCallback callback) {
        // The outcome of the role change arrives through callback; the engine's second argument is
        // passed as null.
        mEngine.setClientRole(clientRole, null, callback);
    }

    /**
     * 加入 RTC 房间
     *
     * @param roomToken 房间 token
     */
    public void join(String roomToken) {
        // Delegates to the two-argument form with null user data.
        join(roomToken, null);
    }

    /**
     * 加入 RTC 房间
     *
     * @param roomToken         房间 token
     * @param userData          用户数据
     */
    public void join(String roomToken, String userData) {
        mEngine.joinRoom(roomToken, userData);
    }

    /**
     * 离开 RTC 房间
     */
    public void leave() {
        mEngine.leaveRoom();
    }

    /**
     * 发布 Track
     *
     * @param tracks 要发布的音视频 track
     */
    public void publish(QNLocalTrack... tracks) {
        // Arrays.asList gives a fixed-size view over the varargs array, so it is copied into a
        // resizable ArrayList before the list overload forwards it to the engine.
        List<QNLocalTrack> trackList = new ArrayList<>(Arrays.asList(tracks));
        publish(trackList);
    }

    /**
     * 发布 Track
     *
     * @param tracks 要发布的音视频 track 集合
     */
    public void publish(List<QNLocalTrack> tracks) {
        mEngine.publish(tracks);
    }

    /**
     * 发布 Track
     *
     * @param callback 发布 Track,结果回调
     * @param tracks   要发布的音视频 track
     */
    public void publish(QNPublishResultCallback callback, QNLocalTrack... tracks) {
        // Same copy as the varargs form without a callback, then forwarded together with the
        // callback.
        List<QNLocalTrack> trackList = new ArrayList<>(Arrays.asList(tracks));
        publish(callback, trackList);
    }

    /**
     * 发布 Track
     *
     * @param callback 发布 Track, 结果回调
     * @param tracks   要发布的音视频 track 集合
     */
    public void publish(QNPublishResultCallback callback, List<QNLocalTrack> tracks) {
        mEngine.publish(callback, tracks);
    }

    /**
     * 取消发布 LocalTrack
     *
     * @param tracks 要取消发布的音视频 track
     */
    public void unpublish(QNLocalTrack... tracks) {
        // Unlike publish, the varargs unpublish, subscribe and unsubscribe forms pass the array
        // itself to the engine's array overloads without building a list.
        mEngine.unpublish(tracks);
    }

    /**
     * 取消发布 LocalTrack
     *
     * @param tracks 要取消发布的音视频 track 集合
     */
    public void unpublish(List<QNLocalTrack> tracks) {
        mEngine.unpublish(tracks);
    }

    /**
     * 订阅 RemoteTrack
     *
     * @param tracks 要订阅的音视频 track
     */
    public void subscribe(QNRemoteTrack... tracks) {
        mEngine.subscribe(tracks);
    }

    /**
     * 订阅 RemoteTrack
     *
     * @param tracks 要订阅的音视频 track 集合
     */
    public void subscribe(List<QNRemoteTrack> tracks) {
        mEngine.subscribe(tracks);
    }

    /**
     * 取消订阅 RemoteTrack
     *
     * @param tracks 要取消订阅的音视频 track
     */
    public void unsubscribe(QNRemoteTrack... tracks) {
        mEngine.unsubscribe(tracks);
    }

    /**
     * 取消订阅 RemoteTrack
     *
     * @param tracks 要取消订阅的音视频 track 集合
     */
    public void unsubscribe(List<QNRemoteTrack> tracks) {
        mEngine.unsubscribe(tracks);
    }

    /**
     * 发送自定义消息到所有用户
     *
     * @param type    自定义消息 type
     * @param content 自定义消息
     */
    public void sendMessage(String type, String content) {
        sendMessage(null, type, content);
    }

    /**
     * 发送自定义消息到指定用户
     *
     * @param userIds 消息接收用户的 userId 集合；为 null 时，发送给所有用户
     * @param type    自定义消息 type
     * @param content 自定义消息
     */
    public void sendMessage(List<String> userIds, String type, String content) {
        mEngine.sendMessage(userIds, type, content);
    }

    /**
     * 获取当前房间中连接状态
     *
     * @return 当前房间中的连接状态
     */
    public QNConnectionState getConnectionState() {
        return mEngine.getConnectionState();
    }

    /**
     * 设置直推转码管理回调监听器
     *
     * @param listener 直推转码监听回调
     */
    public void setLiveStreamingListener(QNLiveStreamingListener listener) {
        mEngine.setLiveStreamingListener(listener);
    }

    /**
     * 开始直推转码
     *
     * @param config 使用 QNDirectLiveStreamingConfig 类初始化的直推转码配置
     */
    public void startLiveStreaming(final QNDirectLiveStreamingConfig config) {
        // The direct and transcoding overloads share a name here but call separate engine methods,
        // chosen at compile time by the argument's declared type.
        mEngine.startDirectLiveStreaming(config);
    }

    /**
     * 开始合流转码
     *
     * @param config 使用 QNTranscodingLiveStreamingConfig 类初始化的合流转码配置
     */
    public void startLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        mEngine.startTranscodingLiveStreaming(config);
    }

    /**
     * 停止直推
     *
     * @param config 使用 QNDirectLiveStreamingConfig 类初始化的直推转码配置
     */
    public void stopLiveStreaming(QNDirectLiveStreamingConfig config) {
        mEngine.stopDirectLiveStreaming(config);
    }

    /**
     * 停止合流转码
     *
     * @param config 使用 QNTranscodingLiveStreamingConfig 类初始化的合流转码配置
     */
    public void stopLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        mEngine.stopTranscodingLiveStreaming(config);
    }

    /**
     * 添加合流任务中的合流 Track 项
     *
     * @param mergeStreamId       指定的转码任务
     * @param transcodingTrackSet 合流 Track 项的信息集合
     */
    public void setTranscodingLiveStreamingTracks(String mergeStreamId, List<QNTranscodingLiveStreamingTrack> transcodingTrackSet) {
        // Despite the set prefix, this forwards to the engine's addTranscodingTracks for the given
        // merge stream id.
        mEngine.addTranscodingTracks(mergeStreamId, transcodingTrackSet);
    }

    /**
     * 移除合流任务中的合流 Track 项
     *
     * @param mergeStreamId       指定的转码任务
     * @param transcodingTrackSet 合流 Track 项的信息集合
     */
    public void removeTranscodingLiveStreamingTracks(String mergeStreamId, List<QNTranscodingLiveStreamingTrack> transcodingTrackSet) {
        mEngine.removeTranscodingTracks(mergeStreamId, transcodingTrackSet);
    }

    /**
     * 设置混音远端 Tracks 数据监听器
     *
     * @param listener 远端 Tracks 混音的数据流监听器
     */
    public void setRemoteTracksMixedAudioListener(final QNAudioFrameListener listener) {
        // The mixed remote audio listener is registered through the engine's general audio frame
        // listener setter.
        mEngine.setAudioFrameListener(listener);
    }

    public List<QNTrack> getPublishedTracks() {
        // Returns whatever the engine's getAllTracks reports.
        return mEngine.getAllTracks();
    }

    /**
     * 获取指定用户
     *
     * @param userId 远端用户的用户 id
     * @return 远端用户
     */
    public QNRemoteUser getRemoteUser(String userId) {
        return mEngine.getRemoteUser(userId);
    }

    /**
     * 获取所有远端用户
     *
     * @return 远端用户
     */
    public List<QNRemoteUser> getRemoteUsers() {
        return mEngine.getRemoteUsers();
    }

    /**
     * SDK 统计信息接口
     */

    /**
     * 设置 SDK 网络质量监听
     *
     * @param listener 设置 SDK 网络质量监听器
     */
    @Override
    public void setNetworkQualityListener(QNNetworkQualityListener listener) {
        // Each statistics method fetches the engine's statistics object on every call instead of
        // keeping a reference.
        mEngine.getStatistics().setNetworkQualityListener(listener);
    }

    /**
     * 获取用户的网络质量分数
     *
     * @return 当前房间内用户的网络质量信息
     */
    @Override
    public Map<String, QNNetworkQuality> getUserNetworkQuality() {
        return mEngine.getStatistics().getUserNetworkQuality();
    }

    /**
     * 获取远端订阅的视频统计信息
     *
     * @return 远端订阅的视频统计信息
     */
    @Override
    public Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats() {
        return mEngine.getStatistics().getRemoteVideoTrackStats();
    }

    /**
     * 获取远端订阅的音频统计信息
     *
     * @return 远端订阅的音频统计信息
     */
    @Override
    public Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats() {
        return mEngine.getStatistics().getRemoteAudioTrackStats();
    }

    /**
     * 获取本地发布的视频统计信息
     *
     * @return 本地发布的视频统计信息
     */
    @Override
    public Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats() {
        return mEngine.getStatistics().getLocalVideoTrackStats();
    }

    /**
     * 获取本地发布的音频统计信息
     *
     * @return 查询本地发布的音频统计信息
     */
    @Override
    public Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats() {
        return mEngine.getStatistics().getLocalAudioTrackStats();
    }

    /**
     * 开启跨房间媒体流传输
     *
     * @param mediaRelayConfiguration 媒体流转发信息配置
     * @param callback                开启跨房间媒体流转发的结果回调
     */
    public void startMediaRelay(QNMediaRelayConfiguration mediaRelayConfiguration,
                                QNMediaRelayResultCallback callback) {
        mEngine.startMediaRelay(mediaRelayConfiguration, callback);
    }

    /**
     * 增减转发目标房间的配置
     *
     * @param mediaRelayConfiguration 媒体流转发信息配置
     * @param callback                调整转发目标房间的配置结果回调
     */
    public void updateMediaRelay(QNMediaRelayConfiguration mediaRelayConfiguration,
                                 QNMediaRelayResultCallback callback) {
        mEngine.updateMediaRelay(mediaRelayConfiguration, callback);
    }

    /**
     * 关闭跨房间媒体流传输
     *
     * @param callback 关闭跨房间媒体流传输的结果回调
     */
    public void stopMediaRelay(QNMediaRelayResultCallback callback) {
        mEngine.stopMediaRelay(callback);
    }

    private List<QNRemoteTrack> getRemoteTrackList(List<QNTrack> trackList) {
        // Builds a new list in the same order, casting each element. Two tracks in give two
        // QNRemoteTrack references in the same order, and an empty list gives an empty list.
        List<QNRemoteTrack> remoteTrackList = new ArrayList<>();
        for (QNTrack track : trackList) {
            remoteTrackList.add((QNRemoteTrack) track);
        }
        return remoteTrackList;
    }

    private void checkToCallbackDisconnected(int errorCode, String errorMessage) {
        // Returns before logging when there is no client listener, the same check the caller
        // makes.
        if (mClientEventListener == null) {
            return;
        }
        // Every disconnect is logged with its code and message, whatever reason it maps to.
        Logger.info(TAG, "Connection disconnected : [" + errorCode + ", " + errorMessage + "]");
        QNConnectionDisconnectedInfo disconnectedInfo = new QNConnectionDisconnectedInfo();
        // Default for any code not matched below, such as 0: reason LEAVE, error code 0, and no
        // error message set.
        disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.LEAVE;
        disconnectedInfo.errorCode = 0;
        // Codes are tested in order: 10005 gives ROOM_CLOSED, 10011 gives ROOM_FULL, and any code
        // accepted by isDisconnectedError gives ERROR, each carrying the engine's code and
        // message. For example, 10002 becomes ERROR with errorCode 10002.
        if (errorCode == 10005) {
            disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.ROOM_CLOSED;
            disconnectedInfo.errorCode = errorCode;
            disconnectedInfo.errorMessage = errorMessage;
        } else if (errorCode == 10011) {
            disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.ROOM_FULL;
            disconnectedInfo.errorCode = errorCode;
            disconnectedInfo.errorMessage = errorMessage;
        } else if (isDisconnectedError(errorCode)) {
            disconnectedInfo.reason = QNConnectionDisconnectedInfo.Reason.ERROR;
            disconnectedInfo.errorCode = errorCode;
            disconnectedInfo.errorMessage = errorMessage;
        }
        mClientEventListener.onConnectionStateChanged(QNConnectionState.DISCONNECTED, disconnectedInfo);
    }

    /**
     * True for exactly six codes; 10005 and 10011 are not among them and are handled by their own
     * branches before this check.
     */
    private boolean isDisconnectedError(int errorCode) {
        return errorCode == 21001
                || errorCode == 10001
                || errorCode == 10002
                || errorCode == 10022
                || errorCode == 10054
                || errorCode == 21003;
    }
}
