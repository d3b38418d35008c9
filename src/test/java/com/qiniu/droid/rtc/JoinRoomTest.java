/*
 * Robolectric tests of room membership through TestRoom, its room server and each user's list of
 * event strings. They cover deinit leaving the room, join user data, remote users dropping,
 * reconnecting and leaving, each disconnect reason, bad tokens followed by a rejoin, and
 * SignalClient used directly for listener removal and a failed connect. Most steps wait on an
 * event string with TestRoom.await before checking client state.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.qiniu.droid.rtc.engine.ApiHostResolver;
import com.qiniu.droid.rtc.engine.RtcResult;
import com.qiniu.droid.rtc.signal.SignalClient;
import com.qiniu.droid.rtc.signal.SignalEventHandler;
import com.qiniu.droid.rtc.signal.SignalListener;
import com.qiniu.droid.rtc.signal.SignalType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import standin.roomserver.StandInRoomServer;

@RunWith(RobolectricTestRunner.class)
public class JoinRoomTest {

    @Test
    public void startCreatesEngineAndClientAndDeinitLeaves() throws Exception {
        try (TestRoom room = new TestRoom("start")) {
            TestRoom.User bob = room.join("bob", null);
            // user() creates a client without joining, so it starts DISCONNECTED.
            TestRoom.User alice = room.user("alice", null);
            assertEquals(QNConnectionState.DISCONNECTED, alice.client.getConnectionState());
            alice.client.join(room.token("alice"));
            TestRoom.await(() -> bob.has("joined alice "), "bob sees alice");
            // Deinitialising the SDK is enough for bob to see alice leave.
            QNRTC.deinit();
            assertNull(QNRTC.getEngine());
            TestRoom.await(() -> bob.has("left alice"), "alice left with the engine");
        }
    }

    @Test
    public void joinWithAndWithoutUserData() throws Exception {
        try (TestRoom room = new TestRoom("join")) {
            TestRoom.User alice = room.join("alice", "{\"seat\":1}");
            // A host name goes through DnsProvider's DnsManager.
            ApiHostResolver.setApiHost(room.server.getApiHost().replace("127.0.0.1", "localhost"));
            // Bob joins through the host name while alice used the address, and both must show the
            // same state sequence.
            TestRoom.User bob = room.join("bob", null);
            for (TestRoom.User user : Arrays.asList(alice, bob)) {
                assertEquals(Arrays.asList("state CONNECTING", "state CONNECTED"),
                        user.events.stream().filter(e -> e.startsWith("state ")).toList());
                assertEquals(QNConnectionState.CONNECTED, user.client.getConnectionState());
            }
            // User data given at join comes back unchanged to other users.
            assertEquals("{\"seat\":1}", bob.client.getRemoteUser("alice").getUserData());
        }
    }

    @Test
    public void remoteUsersJoinReconnectAndLeave() throws Exception {
        try (TestRoom room = new TestRoom("remote")) {
            TestRoom.User alice = room.join("alice", null);
            TestRoom.User bob = room.join("bob", "b-data");
            TestRoom.User carol = room.join("carol", "c-data");
            TestRoom.await(() -> alice.has("joined bob b-data") && alice.has("joined carol c-data"), "alice sees both");
            assertEquals(2, alice.client.getRemoteUsers().size());
            assertEquals("c-data", alice.client.getRemoteUser("carol").getUserData());

            // The server cuts bob's connection, which other users see as reconnecting.
            room.server.dropConnection(room.name, "bob");
            TestRoom.await(() -> alice.has("reconnecting bob"), "alice sees bob reconnecting");
            // Real time alone, plus a short idle, must not have changed bob's state.
            Thread.sleep(1200);
            TestRoom.idle(300);
            assertEquals("reconnects only after the handler clock's delay",
                    QNConnectionState.CONNECTED, bob.client.getConnectionState());
            TestRoom.await(() -> bob.has("state RECONNECTED") && alice.has("reconnected bob"), "bob back");
            assertEquals(QNConnectionState.RECONNECTED, bob.client.getConnectionState());
            // From RECONNECTING on, bob's only state events are RECONNECTING then RECONNECTED.
            assertEquals(Arrays.asList("state RECONNECTING", "state RECONNECTED"),
                    bob.events.subList(bob.events.indexOf("state RECONNECTING"), bob.events.size()).stream()
                            .filter(e -> e.startsWith("state ")).toList());

            carol.client.leave();
            TestRoom.await(() -> alice.has("left carol") && bob.has("left carol"), "carol left");
            assertNull(alice.client.getRemoteUser("carol"));
            assertEquals("bob", alice.client.getRemoteUsers().get(0).getUserID());
        }
    }

    @Test
    public void leaveKickClosedAndFullRoomReasons() throws Exception {
        try (TestRoom room = new TestRoom("reasons")) {
            TestRoom.User alice = room.join("alice", null);
            TestRoom.User bob = room.join("bob", null);
            alice.client.leave();
            // The event carries the reason and the code, 0 for a voluntary leave.
            TestRoom.await(() -> alice.has("state DISCONNECTED LEAVE 0"), "alice left");
            assertEquals(QNConnectionState.DISCONNECTED, alice.client.getConnectionState());

            TestRoom.User carol = room.join("carol", null);
            room.server.kick(room.name, "carol", "bob");
            TestRoom.await(() -> carol.has("state DISCONNECTED KICKED_OUT 0") && bob.has("left carol"), "carol kicked");
            assertEquals(QNConnectionState.DISCONNECTED, carol.client.getConnectionState());
            // Waits beyond the server's socket close to prove the kick produced a single
            // DISCONNECTED event.
            Thread.sleep(1200);
            TestRoom.idle(100);
            assertEquals("one disconnect once the server closes the socket", 1,
                    carol.events.stream().filter(e -> e.startsWith("state DISCONNECTED")).count());

            // With bob still in a room now limited to one user, dave is refused with the server's
            // room-full code and never reaches CONNECTED.
            room.server.setMaxUsers(1);
            TestRoom.User dave = room.user("dave", null);
            dave.client.join(room.token("dave"));
            TestRoom.await(() -> dave.has("state DISCONNECTED ROOM_FULL " + StandInRoomServer.CODE_ROOM_FULL), "room full");
            assertFalse(dave.has("state CONNECTED"));

            room.server.closeRoom(room.name);
            TestRoom.await(() -> bob.has("state DISCONNECTED ROOM_CLOSED " + StandInRoomServer.CODE_ROOM_CLOSED), "room closed");
            assertEquals(QNConnectionState.DISCONNECTED, bob.client.getConnectionState());
        }
    }

    @Test
    public void malformedOrRefusedTokenEndsOnErrorAndAllowsRejoin() throws Exception {
        try (TestRoom room = new TestRoom("tokens")) {
            // A token with three colon-separated parts whose payload names this app, room and
            // user, but which the server refuses.
            String forged = "forged:sig:" + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString("{\"appId\":\"testapp\",\"roomName\":\"tokens\",\"userId\":\"eve\"}".getBytes());
            // A malformed token and a refused one both end with error 10001, and the same client
            // can then join with a valid token.
            for (String token : Arrays.asList("not-a-token", forged)) {
                TestRoom.User eve = room.user("eve", null);
                eve.client.join(token);
                TestRoom.await(() -> eve.has("state DISCONNECTED ERROR 10001"), "error for " + token);
                assertEquals(QNConnectionState.DISCONNECTED, eve.client.getConnectionState());
                eve.client.join(room.token("eve"));
                TestRoom.await(() -> eve.has("state CONNECTED"), "rejoin after " + token);
                // Leaving frees the name for the next iteration's new client.
                eve.client.leave();
            }
        }
    }

    @Test
    public void signalClientKeepsAListenerRemovalAcrossACloseAndClosesAfterFailedConnects() throws Exception {
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        SignalClient client = new SignalClient(new SignalEventHandler() {
            public void onSignalReconnected() {
            }

            public void onSignalReconnecting(int code, String reason) {
            }

            public void onSignalFailed(RtcResult result) {
                failures.add(String.valueOf(result.getCode()));
            }

            public void onSignalDisconnected(int code, String reason) {
            }
        });
        List<String> kept = Collections.synchronizedList(new ArrayList<>());
        List<String> removed = Collections.synchronizedList(new ArrayList<>());
        SignalListener gone = (type, message) -> removed.add(message.toString());
        client.addListener(EnumSet.of(SignalType.ON_PLAYER_IN), (type, message) -> kept.add(message.toString()));
        client.addListener(EnumSet.of(SignalType.ON_PLAYER_IN), gone);
        // Dispatch is asynchronous, so each check waits.
        client.onMessage("on-player-in={}");
        TestRoom.await(() -> kept.size() == 1, "first notify");
        client.removeListener(gone);
        client.disconnect();
        client.onMessage("on-player-in={}");
        TestRoom.await(() -> kept.size() == 2, "second notify");
        // The removed listener saw only the first message; removal survived disconnect().
        assertEquals(1, removed.size());

        // Every room server's address is malformed, so the channel fails before any connection.
        String servers = "{\"signalingurl2\":\"ws://no such host\"}";
        // The server list travels in the middle, base64url-encoded part of the token, and the
        // failure arrives as 20100 through onSignalFailed.
        client.connect("a." + Base64.getUrlEncoder().encodeToString(servers.getBytes()) + ".c");
        TestRoom.await(() -> failures.contains("20100"), "connect failure");
        // disconnect() runs on its own thread so a hang after the failed connect shows up as a
        // thread still alive after five seconds.
        Thread closing = new Thread(client::disconnect);
        closing.start();
        closing.join(5000);
        assertFalse(closing.isAlive());
        client.destroy();
    }
}
