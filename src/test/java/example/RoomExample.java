/*
 * Runs one complete two-user session on a StandInRoomServer started in-process. ApiHostResolver is
 * pointed at it, then alice and bob each join with a made room token and user data. Alice
 * publishes a custom audio track, bob auto-subscribes, and alice sends a message. Both users leave
 * and everything is torn down. Each step waits on a volatile flag set by that user's Printer
 * listener before the next begins.
 */
package example;

import android.os.Looper;

import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.engine.ApiHostResolver;
import com.qiniu.droid.rtc.engine.RtcEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

import standin.roomserver.StandInRoomServer;

/**
 * Two users in one room on the stand-in room server: alice publishes an audio track, bob sees it and
 * subscribes, alice sends a message, both leave. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample {

    /**
     * Prints each room event with the user's name. It also stores the connection state and a few
     * flags that waitFor polls from the test thread, which is why they are volatile.
     */
    static class Printer implements QNClientEventListener {
        final String name;
        /**
         * Starting at DISCONNECTED means the waits for CONNECTED cannot pass before the first
         * state callback.
         */
        volatile QNConnectionState state = QNConnectionState.DISCONNECTED;
        volatile boolean subscribed;
        volatile boolean messaged;
        volatile boolean otherLeft;

        Printer(String name) {
            this.name = name;
        }

        void print(String what) {
            System.out.println(name + ": " + what);
        }

        public void onConnectionStateChanged(QNConnectionState s, QNConnectionDisconnectedInfo info) {
            state = s;
            // A null info, as on a normal state change, adds no reason suffix.
            print("connection " + s + (info == null ? "" : " (" + info.getReason() + ")"));
        }

        public void onUserJoined(String userId, String userData) {
            print(userId + " joined with user data '" + userData + "'");
        }

        public void onUserReconnecting(String userId) {
        }

        public void onUserReconnected(String userId) {
        }

        public void onUserLeft(String userId) {
            otherLeft = true;
            print(userId + " left");
        }

        public void onUserPublished(String userId, List<QNRemoteTrack> tracks) {
            print(userId + " published " + tracks.size() + " track(s)");
        }

        public void onUserUnpublished(String userId, List<QNRemoteTrack> tracks) {
            print(userId + " unpublished " + tracks.size() + " track(s)");
        }

        public void onSubscribed(String userId, List<QNRemoteAudioTrack> audio, List<QNRemoteVideoTrack> video) {
            subscribed = true;
            print("subscribed to " + userId + ": " + audio.size() + " audio, " + video.size() + " video");
        }

        public void onMessageReceived(QNCustomMessage message) {
            messaged = true;
            print("message from " + message.getUserID() + ": " + message.getContent());
        }

        public void onMediaRelayStateChanged(String room, QNMediaRelayState state) {
        }
    }

    /**
     * Runs at most 500 rounds, each idling the main looper 20 ms and sleeping 20 ms, so at most
     * about 10 s of looper time. It returns without failing if the condition never becomes true.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        StandInRoomServer server = new StandInRoomServer();
        server.start();
        // Must happen before any join so that both clients reach the local server.
        ApiHostResolver.setApiHost(server.getApiHost());

        Printer alice = new Printer("alice");
        QNRTC.init(RuntimeEnvironment.getApplication(), null, null);
        RtcEngine aliceEngine = QNRTC.getEngine();
        QNRTCClient aliceClient = QNRTC.createClient(null, alice);
        // The room token names the room "room" and the user "alice". "from alice" is the user data
        // that other users see in onUserJoined.
        aliceClient.join(StandInRoomServer.makeRoomToken("example", "room", "alice"), "from alice");
        waitFor(() -> alice.state == QNConnectionState.CONNECTED);

        Printer bob = new Printer("bob");
        QNRTC.init(RuntimeEnvironment.getApplication(), null, null);
        QNRTCClient bobClient = QNRTC.createClient(null, bob);
        bobClient.join(StandInRoomServer.makeRoomToken("example", "room", "bob"), "from bob");
        waitFor(() -> bob.state == QNConnectionState.CONNECTED);

        QNCustomAudioTrack track = aliceEngine.createCustomAudioTrack(new QNCustomAudioTrackConfig("voice"));
        aliceClient.publish(track);
        // Bob has auto-subscribe on by default, so his subscription alone shows the track reached
        // him.
        waitFor(() -> bob.subscribed);

        aliceClient.sendMessage("hello-1", "hello bob");
        waitFor(() -> bob.messaged);

        // Alice leaves first so that bob can observe onUserLeft before leaving himself. The last
        // wait then needs both clients DISCONNECTED.
        aliceClient.leave();
        waitFor(() -> bob.otherLeft);
        bobClient.leave();
        waitFor(() -> alice.state == QNConnectionState.DISCONNECTED && bob.state == QNConnectionState.DISCONNECTED);
        // The engine and QNRTC are torn down before the server is stopped.
        aliceEngine.destroy();
        QNRTC.deinit();
        server.stop();
    }
}
