/*
 * Starts a StandInRoomServer for one test, points ApiHostResolver at it, and hands out users, each
 * with its own engine and a client whose listener records events as text. Tests wait on those
 * records with await, which drives Robolectric's main looper in 20 ms steps and gives background
 * threads real time between steps. close makes every user leave, idles, destroys all engines and
 * stops the server, so tests open a TestRoom in try-with-resources.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.droid.rtc.engine.ApiHostResolver;
import com.qiniu.droid.rtc.engine.RtcEngine;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.roomserver.StandInRoomServer;

/** Test helper: the stand-in room server plus users, each with its own engine made through QNRTC. */
public class TestRoom implements AutoCloseable {
    /**
     * App ID put into every room token made here.
     */
    public static final String APP = "testapp";

    public final StandInRoomServer server = new StandInRoomServer();
    public final String name;
    /**
     * Every user made through user, joined or not, so close can have each one leave and destroy
     * its engine.
     */
    private final List<User> users = new ArrayList<>();

    public TestRoom(String name) throws Exception {
        this.name = name;
        server.start();
        // Clients made from now on look up this server's host.
        ApiHostResolver.setApiHost(server.getApiHost());
    }

    public String token(String userId) {
        return StandInRoomServer.makeRoomToken(APP, name, userId);
    }

    /** A user with its own engine; the engine made last is the one DnsProvider gives out. */
    public User user(String userId, QNRTCClientConfig config) {
        User user = new User();
        // init runs again before each engine is taken, so every user gets a separate engine.
        QNRTC.init(RuntimeEnvironment.getApplication(), null, null);
        user.engine = QNRTC.getEngine();
        // The user itself is the client's event listener, so its events list fills from this
        // client's callbacks.
        user.client = QNRTC.createClient(config, user);
        users.add(user);
        return user;
    }

    public User join(String userId, String userData) {
        return join(userId, userData, name, null);
    }

    /** A user with the config, joined to a room of this server. */
    public User join(String userId, String userData, String roomName, QNRTCClientConfig config) {
        // Blocks until the listener records "state CONNECTED"; a join that never connects fails
        // the test at the timeout.
        User user = user(userId, config);
        user.client.join(StandInRoomServer.makeRoomToken(APP, roomName, userId), userData);
        await(() -> user.has("state CONNECTED"), userId + " connected");
        return user;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier condition, String what) {
        // A wall-clock deadline, separate from the looper clock that idle moves forward.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle(20);
        }
    }

    /** Moves the (fake) clock and the main looper on by ms, then lets other threads run a little. */
    public static void idle(long ms) {
        // idleFor advances the looper clock and runs the tasks due within that span; the sleep
        // then gives other threads 20 ms of real time, and the final idle runs anything they
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void close() throws Exception {
        // All users leave first, and the 100 ms idle runs the resulting callbacks before any
        // engine is destroyed.
        for (User user : users) {
            user.client.leave();
        }
        idle(100);
        for (User user : users) {
            user.engine.destroy();
        }
        server.stop();
    }

    /** Records every client event as a line of text, and keeps the objects tests look into. */
    public static class User implements QNClientEventListener {
        public RtcEngine engine;
        public QNRTCClient client;
        public final List<String> events = Collections.synchronizedList(new ArrayList<>());
        public final List<QNRemoteTrack> remoteTracks = Collections.synchronizedList(new ArrayList<>());
        public final List<QNCustomMessage> messages = Collections.synchronizedList(new ArrayList<>());
        /**
         * Exact match against the recorded text, such as "published host 1".
         */
        public boolean has(String event) {
            return events.contains(event);
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
            // A null info adds nothing, giving the plain line "state CONNECTED".
            events.add("state " + state + (info == null ? "" : " " + info.getReason() + " " + info.getErrorCode()));
        }

        @Override
        public void onUserJoined(String remoteUserId, String userData) {
            events.add("joined " + remoteUserId + " " + userData);
        }

        @Override
        public void onUserReconnecting(String remoteUserId) {
            events.add("reconnecting " + remoteUserId);
        }

        @Override
        public void onUserReconnected(String remoteUserId) {
            events.add("reconnected " + remoteUserId);
        }

        @Override
        public void onUserLeft(String remoteUserId) {
            events.add("left " + remoteUserId);
        }

        @Override
        public void onUserPublished(String remoteUserId, List<QNRemoteTrack> trackList) {
            // remoteTracks tracks published tracks minus unpublished ones, while the event line
            // records only the count.
            remoteTracks.addAll(trackList);
            events.add("published " + remoteUserId + " " + trackList.size());
        }

        @Override
        public void onUserUnpublished(String remoteUserId, List<QNRemoteTrack> trackList) {
            remoteTracks.removeAll(trackList);
            events.add("unpublished " + remoteUserId + " " + trackList.size());
        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNRemoteAudioTrack> remoteAudioTracks,
                                 List<QNRemoteVideoTrack> remoteVideoTracks) {
            events.add("subscribed " + remoteUserId + " " + remoteAudioTracks.size() + " " + remoteVideoTracks.size());
        }

        @Override
        public void onMessageReceived(QNCustomMessage message) {
            messages.add(message);
            events.add("message " + message.getUserID() + " " + message.getContent());
        }

        @Override
        public void onMediaRelayStateChanged(String relayRoom, QNMediaRelayState state) {
            events.add("relay " + relayRoom + " " + state);
        }
    }
}
