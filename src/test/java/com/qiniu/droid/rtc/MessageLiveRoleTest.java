/*
 * Covers custom messages, direct and transcoding live streaming, and client role switching against
 * a TestRoom. Live records each QNLiveStreamingListener callback as one text line and waits for a
 * line with a given prefix, so a test can match stream ID, stage and code without the message
 * text. Role and publish each reduce their callbacks to one string: a role name or "ok" on
 * success, otherwise the numeric error code. The transcoding and role tests also read the server's
 * own records (the live job and each peer's privileges) to check what the client actually sent.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.roomserver.TrackHandlers;

@RunWith(RobolectricTestRunner.class)
public class MessageLiveRoleTest {

    /** Records live-streaming events as "started id", "error id TYPE code message", ... */
    private static class Live implements QNLiveStreamingListener {
        /**
         * Synchronized because callbacks can arrive on other threads while await scans the list;
         * tests also count entries, such as the number of "updated t1" lines.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onStarted(String streamID) {
            events.add("started " + streamID);
        }

        @Override
        public void onStopped(String streamID) {
            events.add("stopped " + streamID);
        }

        @Override
        public void onTranscodingTracksUpdated(String streamID) {
            events.add("updated " + streamID);
        }

        @Override
        public void onError(String streamID, QNLiveStreamingErrorInfo errorInfo) {
            // Fields are joined with single spaces, so an empty stream ID leaves a double space,
            // as in "error  START 10053 ".
            events.add("error " + streamID + " " + errorInfo.getType() + " " + errorInfo.getCode() + " " + errorInfo.getMessage());
        }

        /**
         * Matches by prefix, so a caller can stop before the message or the code; the failure text
         * lists every event seen so far.
         */
        void await(String event) {
            TestRoom.await(() -> events.stream().anyMatch(e -> e.startsWith(event)), event + " in " + events);
        }
    }

    private static class Role implements QNClientRoleResultCallback {
        /**
         * Null until a callback sets it: the role's enum name on success, otherwise the error code
         * as text.
         */
        volatile String outcome;

        @Override
        public void onResult(QNClientRole newRole) {
            outcome = newRole.name();
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            outcome = String.valueOf(errorCode);
        }
    }

    /**
     * Requests a role change and runs the looper until either callback has set the outcome.
     */
    private static String setRole(TestRoom.User user, QNClientRole role) {
        Role result = new Role();
        user.client.setClientRole(role, result);
        TestRoom.await(() -> result.outcome != null, "role result");
        return result.outcome;
    }

    /** "ok", or the error code. */
    private static String publish(TestRoom.User user, QNLocalTrack... tracks) {
        // Collects the outcome from whichever callback fires; only the first entry is returned.
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        user.client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {
                done.add("ok");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                done.add(String.valueOf(errorCode));
            }
        }, tracks);
        TestRoom.await(() -> !done.isEmpty(), "publish");
        return done.get(0);
    }

    /**
     * Places the track at x with a fixed 320x180 size; x values 0 and 320 do not overlap at that
     * width.
     */
    private static QNTranscodingLiveStreamingTrack layout(QNTrack track, int x) {
        QNTranscodingLiveStreamingTrack item = new QNTranscodingLiveStreamingTrack();
        item.setTrackID(track.getTrackID());
        item.setX(x);
        item.setWidth(320);
        item.setHeight(180);
        return item;
    }

    /**
     * A square image of size by size pixels at the given url.
     */
    private static QNTranscodingLiveStreamingImage image(String url, int size) {
        QNTranscodingLiveStreamingImage image = new QNTranscodingLiveStreamingImage();
        image.setUrl(url);
        image.setWidth(size);
        image.setHeight(size);
        return image;
    }

    @Test
    public void messagesReachAllOrListedUsersAndEmptyOnesAreRefused() throws Exception {
        try (TestRoom room = new TestRoom("msg")) {
            TestRoom.User a = room.join("a", null);
            TestRoom.User b = room.join("b", null);
            TestRoom.User c = room.join("c", null);
            long before = System.currentTimeMillis();
            // m0 has empty content, and no user receives it, as the exact counts below check.
            a.client.sendMessage("m0", "");
            // Only c is listed, so b gets just m2 while c gets m1 and m2.
            a.client.sendMessage(Collections.singletonList("c"), "m1", "to c");
            a.client.sendMessage("m2", "to all");
            TestRoom.await(() -> b.messages.size() >= 1 && c.messages.size() >= 2, "messages");
            // Idling after the wait gives any late or extra delivery time to arrive before the
            // exact counts are asserted.
            TestRoom.idle(100);
            assertEquals(1, b.messages.size());
            assertEquals(2, c.messages.size());
            // The sender does not receive its own broadcast.
            assertTrue(a.messages.isEmpty());
            QNCustomMessage first = c.messages.get(0);
            assertEquals("m1", first.getID());
            assertEquals("a", first.getUserID());
            assertEquals("to c", first.getContent());
            // The timestamp must lie between the moment before sending and now.
            assertTrue(first.getTimestamp() >= before && first.getTimestamp() <= System.currentTimeMillis());
            assertEquals("m2", b.messages.get(0).getID());
        }
    }

    @Test
    public void directLiveStreamingPushesPublishedTracks() throws Exception {
        try (TestRoom room = new TestRoom("direct")) {
            TestRoom.User a = room.join("a", null);
            Live live = new Live();
            a.client.setLiveStreamingListener(live);
            QNCustomAudioTrack audio = a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("voice"));
            QNCustomVideoTrack video = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("screen"));
            QNDirectLiveStreamingConfig config = new QNDirectLiveStreamingConfig();
            config.setStreamID("s1");
            config.setUrl("rtmp://live.example/app/s1");
            config.setAudioTrack(audio);
            config.setVideoTrack(video);
            // The tracks exist but are not yet published, so this start fails with 10082 and a
            // message beginning "no track".
            a.client.startLiveStreaming(config);
            live.await("error s1 START 10082 no track ");

            assertEquals("ok", publish(a, audio, video));
            // After both tracks are published, the same config starts the stream.
            a.client.startLiveStreaming(config);
            live.await("started s1");
            a.client.stopLiveStreaming(config);
            live.await("stopped s1");

            // A null config and a config holding only a stream ID both fail at START with 10053;
            // the null one reports an empty stream ID.
            a.client.startLiveStreaming((QNDirectLiveStreamingConfig) null);
            QNDirectLiveStreamingConfig empty = new QNDirectLiveStreamingConfig();
            empty.setStreamID("s2");
            a.client.startLiveStreaming(empty);
            live.await("error  START 10053 ");
            live.await("error s2 START 10053 ");

            // offline never joins, so both start and stop are refused with 21002, each tagged with
            // its own stage.
            TestRoom.User offline = room.user("offline", null);
            offline.client.setLiveStreamingListener(live);
            offline.client.startLiveStreaming(config);
            offline.client.stopLiveStreaming(config);
            live.await("error s1 START 21002 ");
            live.await("error s1 STOP 21002 ");
        }
    }

    @Test
    public void transcodingLiveStreamingMergesRoomTracks() throws Exception {
        try (TestRoom room = new TestRoom("merge")) {
            TestRoom.User a = room.join("a", null);
            TestRoom.User b = room.join("b", null);
            Live live = new Live();
            a.client.setLiveStreamingListener(live);
            QNCustomVideoTrack mine = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("a"));
            QNCustomVideoTrack theirs = b.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("b"));
            assertEquals("ok", publish(a, mine));
            assertEquals("ok", publish(b, theirs));

            // These settings are read back from the job record the server stores, checked below.
            QNTranscodingLiveStreamingConfig config = new QNTranscodingLiveStreamingConfig();
            config.setStreamID("t1");
            config.setUrl("rtmp://live.example/app/t1");
            config.setWidth(640);
            config.setHeight(360);
            config.setVideoFrameRate(20);
            config.setBitrate(1000);
            config.setBitrateRange(800, 1200);
            config.setRenderMode(QNRenderMode.ASPECT_FIT);
            // Two watermarks are sent, one with an empty url, and the job is expected to hold only
            // one.
            config.setWatermarks(Arrays.asList(image("http://img.example/logo.png", 64), image("", 64)));
            config.setBackground(image("http://img.example/bg.png", 640));
            a.client.startLiveStreaming(config);
            live.await("started t1");
            // Reads the job the server stored for this room and stream ID.
            JSONObject job = room.server.live.job(room.name, "t1");
            // ASPECT_FIT appears in the job's stretchMode as aspectFit.
            assertEquals("640x360 20fps 1000kbps 800-1200 aspectFit", job.getInt("width") + "x" + job.getInt("height") + " "
                    + job.getInt("fps") + "fps " + job.getInt("kbps") + "kbps " + job.getInt("minRate") + "-"
                    + job.getInt("maxRate") + " " + job.getString("stretchMode"));
            assertEquals(1, job.getJSONArray("watermarks").length());
            assertEquals("http://img.example/bg.png", job.getJSONObject("background").getString("url"));

            // Sets layouts for both tracks, one from each user, which yields the first updated
            // event.
            a.client.setTranscodingLiveStreamingTracks("t1", Arrays.asList(layout(mine, 0), layout(theirs, 320)));
            live.await("updated t1");
            // Removing mine leaves only theirs in the job, which is checked after the second
            // updated event.
            a.client.removeTranscodingLiveStreamingTracks("t1", Collections.singletonList(layout(mine, 0)));
            TestRoom.await(() -> Collections.frequency(live.events, "updated t1") == 2, "second update");
            assertEquals("[" + theirs.getTrackID() + "]", room.server.live.jobTracks(room.name, "t1").toString());
            // Removing the same track again fails at UPDATE with 21005, and setting an empty list
            // fails with 10053.
            a.client.removeTranscodingLiveStreamingTracks("t1", Collections.singletonList(layout(mine, 0)));
            live.await("error t1 UPDATE 21005");
            a.client.setTranscodingLiveStreamingTracks("t1", Collections.emptyList());
            live.await("error t1 UPDATE 10053");

            a.client.stopLiveStreaming(config);
            live.await("stopped t1");
        }
    }

    @Test
    public void clientRoleSwitchesInLiveModeOnly() throws Exception {
        try (TestRoom room = new TestRoom("role")) {
            TestRoom.User rtc = room.join("rtc", null);
            // rtc joined without a live config, so a role change is refused with 24001.
            assertEquals("24001", setRole(rtc, QNClientRole.AUDIENCE));

            TestRoom.User host = room.join("host", null, room.name, new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.BROADCASTER));
            room.join("fan", null, room.name, new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.AUDIENCE));
            // Server-side privileges follow the role: the broadcaster may publish and subscribe,
            // and the audience member may only subscribe.
            assertEquals("[\"publish\",\"subscribe\"]", room.server.room(room.name).peers.get("host").privileges.toString());
            assertEquals("[\"subscribe\"]", room.server.room(room.name).peers.get("fan").privileges.toString());
            QNCustomAudioTrack audio = host.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("voice"));
            assertEquals("ok", publish(host, audio));
            TestRoom.await(() -> rtc.has("published host 1"), "rtc sees the track");
            // Setting the role the client already has still succeeds and returns BROADCASTER.
            assertEquals("BROADCASTER", setRole(host, QNClientRole.BROADCASTER));

            // Switching to audience unpublishes the host's tracks and drops its publish privilege
            // on the server, and rtc sees the unpublish.
            assertEquals("AUDIENCE", setRole(host, QNClientRole.AUDIENCE));
            assertTrue(host.client.getPublishedTracks().isEmpty());
            assertEquals("[\"subscribe\"]", room.server.room(room.name).peers.get("host").privileges.toString());
            TestRoom.await(() -> rtc.has("unpublished host 1"), "rtc sees the track go");
            assertEquals("AUDIENCE", setRole(host, QNClientRole.AUDIENCE));
            // As audience, publishing fails with TrackHandlers.CODE_NO_PUBLISH_PRIVILEGE and
            // nothing is published.
            assertEquals(String.valueOf(TrackHandlers.CODE_NO_PUBLISH_PRIVILEGE), publish(host, audio));
            assertTrue(host.client.getPublishedTracks().isEmpty());
            // Idling before counting confirms that the refused publish produced no second
            // published event at rtc.
            TestRoom.idle(200);
            assertEquals(1, Collections.frequency(rtc.events, "published host 1"));

            // Back as broadcaster, the same track object publishes again, and rtc sees a second
            // published event.
            assertEquals("BROADCASTER", setRole(host, QNClientRole.BROADCASTER));
            assertEquals("ok", publish(host, audio));
            assertEquals(1, host.client.getPublishedTracks().size());
            TestRoom.await(() -> Collections.frequency(rtc.events, "published host 1") == 2, "rtc sees the track again");
        }
    }
}
