/*
 * Exercises cross-room media relay against a StandInRoomServer through TestRoom: a live-mode
 * broadcaster in room src starts, updates and stops relays to other rooms, and each outcome is
 * compared as the text of a room-to-state map. Result turns whichever callback fires into one
 * string, so error codes and state maps are checked the same way. The states helper builds the
 * expected text from a HashMap, so the comparison relies on the returned map printing its entries
 * in the same order. A destination room exists only once a user has joined it, and the test joins
 * users before starting relays.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import standin.roomserver.StandInRoomServer;

@RunWith(RobolectricTestRunner.class)
public class MediaRelayTest {
    /**
     * Short aliases that keep the expected state maps in the assertions readable.
     */
    private static final QNMediaRelayState SUCCESS = QNMediaRelayState.SUCCESS;
    private static final QNMediaRelayState STOPPED = QNMediaRelayState.STOPPED;

    /** Records the one outcome of a relay call: "<code>" on error, else the state map's text. */
    private static class Result implements QNMediaRelayResultCallback {
        /**
         * Set from whichever thread delivers the callback and read by the polling loop in await;
         * null means no callback has fired yet.
         */
        volatile String outcome;

        @Override
        public void onResult(Map<String, QNMediaRelayState> stateMap) {
            // The map's toString form, such as {dst1=SUCCESS}, is what the tests compare against
            // the output of states.
            outcome = String.valueOf(stateMap);
        }

        @Override
        public void onError(int code, String msg) {
            // Only the numeric code is kept, so the message text never affects an assertion; code
            // 24000 becomes the string "24000".
            outcome = String.valueOf(code);
        }

        /**
         * Drives the main looper through TestRoom.await until one of the callbacks has set
         * outcome, and fails the test on timeout.
         */
        String await() {
            TestRoom.await(() -> outcome != null, "relay result");
            return outcome;
        }
    }

    /**
     * Joins user b to this room's own room in LIVE mode as a BROADCASTER, the setup under which
     * relays are expected to succeed.
     */
    private static TestRoom.User broadcaster(TestRoom room) {
        return room.join("b", null, room.name, new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.BROADCASTER));
    }

    /**
     * The source uses this room and b's token; each destination gets a token for user b in that
     * destination room under the same APP. With no destinations the list stays empty.
     */
    private static QNMediaRelayConfiguration config(TestRoom room, String... destinations) {
        QNMediaRelayConfiguration config = new QNMediaRelayConfiguration(new QNMediaRelayInfo(room.name, room.token("b")));
        for (String destination : destinations) {
            config.addDestRoomInfo(new QNMediaRelayInfo(destination, StandInRoomServer.makeRoomToken(TestRoom.APP, destination, "b")));
        }
        return config;
    }

    /**
     * Takes alternating key and value arguments, so the count must be even; ("dst1", SUCCESS,
     * "dst2", STOPPED) gives a two-entry map.
     */
    private static String states(Object... roomsAndStates) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < roomsAndStates.length; i += 2) {
            map.put(roomsAndStates[i], roomsAndStates[i + 1]);
        }
        return map.toString();
    }

    /**
     * Starts a relay and runs the looper until the callback reports, returning the state map text
     * or the error code.
     */
    private static String start(TestRoom.User user, QNMediaRelayConfiguration config) {
        Result result = new Result();
        user.client.startMediaRelay(config, result);
        return result.await();
    }

    @Test
    public void relayStartsUpdatesAndStopsWithEachDestinationRoomsState() throws Exception {
        // Closing the TestRoom makes every user leave, destroys their engines and stops the
        // server.
        try (TestRoom room = new TestRoom("src")) {
            TestRoom.User b = broadcaster(room);
            // Joining u1 and u2 makes dst1 and dst2 exist on the server, while nobody joins the
            // room named empty, which reports NO_ROOM.
            room.join("u1", null, "dst1", null);
            room.join("u2", null, "dst2", null);
            assertEquals(states("dst1", SUCCESS, "empty", QNMediaRelayState.NO_ROOM), start(b, config(room, "dst1", "empty")));

            Result added = new Result();
            // The update passes the whole new destination set: dst1 stays SUCCESS and dst2 is
            // added.
            b.client.updateMediaRelay(config(room, "dst1", "dst2"), added);
            assertEquals(states("dst1", SUCCESS, "dst2", SUCCESS), added.await());

            Result removed = new Result();
            // Leaving dst1 out of the new set stops that relay, so the result shows dst1 STOPPED
            // next to the kept dst2.
            b.client.updateMediaRelay(config(room, "dst2"), removed);
            assertEquals(states("dst1", STOPPED, "dst2", SUCCESS), removed.await());

            Result stopped = new Result();
            // Only dst2 is reported, because it is the one destination still relayed after the
            // last update.
            b.client.stopMediaRelay(stopped);
            assertEquals(states("dst2", STOPPED), stopped.await());
        }
    }

    @Test
    public void relayStateChangesReachTheClientListener() throws Exception {
        try (TestRoom room = new TestRoom("src")) {
            TestRoom.User b = broadcaster(room);
            TestRoom.User u1 = room.join("u1", null, "dst1", null);
            assertEquals(states("dst1", SUCCESS), start(b, config(room, "dst1")));
            // u1 is the only user joined to dst1; once it leaves, b's client listener records
            // "relay dst1 ROOM_CLOSED" without any call on b.
            u1.client.leave();
            TestRoom.await(() -> b.has("relay dst1 ROOM_CLOSED"), "relay state notification");
        }
    }

    @Test
    public void relayIsRefusedWithItsCode() throws Exception {
        try (TestRoom room = new TestRoom("src")) {
            // early is created with a broadcaster config but never joins, and the start is refused
            // with 21002.
            TestRoom.User early = room.user("early", new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.BROADCASTER));
            assertEquals("21002", start(early, config(room, "src")));
            // rtc joins with a null config and is refused with 24001.
            TestRoom.User rtc = room.join("rtc", null);
            assertEquals("24001", start(rtc, config(room, "src")));
            // An audience member is refused with 24002, and stopping a relay is refused with the
            // same code.
            TestRoom.User audience = room.join("aud", null, room.name, new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.AUDIENCE));
            assertEquals("24002", start(audience, config(room, "src")));
            Result stopped = new Result();
            audience.client.stopMediaRelay(stopped);
            assertEquals("24002", stopped.await());

            TestRoom.User b = broadcaster(room);
            // A configuration with no destinations is refused with 24000.
            assertEquals("24000", start(b, config(room)));
            // Here the source info is null and the only destination is room other, while the token
            // names room src; this too gives 24000.
            QNMediaRelayConfiguration wrongRoom = new QNMediaRelayConfiguration(null);
            wrongRoom.addDestRoomInfo(new QNMediaRelayInfo("other", room.token("b")));
            assertEquals("24000", start(b, wrongRoom));

            // A relay token without a user parses, but the server refuses to issue its access token.
            QNMediaRelayConfiguration noUser = new QNMediaRelayConfiguration(null);
            noUser.addDestRoomInfo(new QNMediaRelayInfo("src", StandInRoomServer.makeRoomToken(TestRoom.APP, "src", "")));
            // This refusal comes back per room in the state map as INVALID_TOKEN, not through
            // onError.
            assertEquals(states("src", QNMediaRelayState.INVALID_TOKEN), start(b, noUser));
        }
    }
}
