/*
 * Checks track stats, network grades, the file log and event reporting. The grade test feeds
 * NetworkQualityMonitor hand-built TrackStats for one user and reads back the downlink grade. The
 * room test pushes blank 64x48 video and audio frames through published custom tracks and compares
 * each side's stats and the network quality they exchange. The log and reporter tests read what
 * the library writes to qnrtc.log and the QoS uploads the server receives. The reporter test swaps
 * EventReporter's private reporter field by reflection and puts the old value back in finally, so
 * later tests keep the library's own reporter.
 */
package com.qiniu.droid.rtc;

import static com.qiniu.droid.rtc.QNNetworkGrade.EXCELLENT;
import static com.qiniu.droid.rtc.QNNetworkGrade.FAIR;
import static com.qiniu.droid.rtc.QNNetworkGrade.GOOD;
import static com.qiniu.droid.rtc.QNNetworkGrade.POOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.qiniu.droid.rtc.engine.ApiHostResolver;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.qos.EventReporter;
import com.qiniu.droid.rtc.qos.QosManager;
import com.qiniu.droid.rtc.quality.NetworkQualityMonitor;
import com.qiniu.droid.rtc.stats.TrackStats;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatsQosTest {
    /**
     * 64 * 48 * 3 / 2 = 4608 bytes, the buffer size given to each pushed 64x48 frame.
     */
    private static final int FRAME_BYTES = 64 * 48 * 3 / 2;
    /**
     * Byte length of the zeroed audio buffer pushed along with every video frame.
     */
    private static final int AUDIO_BYTES = 960;

    /**
     * Pushes count blank frames 100 ms of looper time apart, so 30 pushes span about 3 s of clock;
     * the audio track may be null.
     */
    private static void push(QNCustomVideoTrack video, QNCustomAudioTrack audio, int count) {
        for (int i = 0; i < count; i++) {
            QNVideoFrame frame = new QNVideoFrame();
            frame.width = 64;
            frame.height = 48;
            frame.buffer = new byte[FRAME_BYTES];
            video.pushVideoFrame(frame);
            if (audio != null) {
                audio.pushAudioFrame(new QNAudioFrame(ByteBuffer.allocate(AUDIO_BYTES), AUDIO_BYTES, 16, 48000, 1));
            }
            TestRoom.idle(100);
        }
    }

    @Test
    public void gradesFollowTheRttAndLossThresholds() {
        NetworkQualityMonitor monitor = new NetworkQualityMonitor();
        // Alice's remote stats are seeded once with a GOOD grade before the loop runs.
        TrackStats qos = received("qos", 0, 0);
        qos.networkGrade = GOOD;
        monitor.updateRemoteStats(Collections.singletonList(qos));
        // rtt and video lost % of the received video, audio lost % of the received audio
        int[][] cases = {{40, 1, 1}, {41, 0, 0}, {0, 0, 2}, {80, 5, 5}, {81, 0, 0}, {0, 6, 0}, {100, 9, 9}, {101, 0, 0}, {0, 0, 10}};
        List<QNNetworkGrade> grades = new ArrayList<>();
        // Each case replaces the video and audio stats and reads alice's downlink grade. Per the
        // expected list, rtt 40 with 1% losses is EXCELLENT, rtt 41 or 2% audio loss is GOOD, rtt
        // 81 or 6% video loss is FAIR, and rtt 101 or 10% audio loss is POOR.
        for (int[] c : cases) {
            monitor.updateVideoStats(Collections.singletonList(received("video", c[0], c[1])));
            monitor.updateAudioStats(Collections.singletonList(received("audio", 0, c[2])));
            grades.add(monitor.getUserNetworkQuality().get("alice").getDownlinkNetworkGrade());
        }
        assertEquals(Arrays.asList(EXCELLENT, GOOD, GOOD, GOOD, FAIR, FAIR, FAIR, POOR, POOR), grades);
    }

    /**
     * Builds a stat for user alice: lostRate goes to videoLostRate or audioLostRate depending on
     * trackId, and bytes_received is set to 1.
     */
    private static TrackStats received(String trackId, int rtt, int lostRate) {
        TrackStats stat = new TrackStats();
        stat.userId = "alice";
        stat.trackId = trackId;
        stat.rtt = rtt;
        stat.videoLostRate = trackId.equals("video") ? lostRate : 0;
        stat.audioLostRate = trackId.equals("audio") ? lostRate : 0;
        stat.put("bytes_received", 1);
        return stat;
    }

    @Test
    public void trackStatsAndGradesComeFromThePushedMediaAndTheExchangedQos() throws Exception {
        try (TestRoom room = new TestRoom("stats")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            List<QNNetworkQuality> qualities = Collections.synchronizedList(new ArrayList<>());
            a.client.setNetworkQualityListener(qualities::add);
            QNCustomVideoTrack video = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("v"));
            QNCustomAudioTrack audio = a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("a"));
            a.client.publish(video, audio);
            TestRoom.await(() -> b.has("subscribed alice 1 1"), "bob subscribed");
            // After 2.5 s of idling with no media pushed, both stats maps and bob's quality map
            // are still empty.
            TestRoom.idle(2500);
            assertTrue(a.client.getLocalVideoTrackStats().isEmpty());
            assertTrue(b.client.getRemoteVideoTrackStats().isEmpty());
            assertTrue(b.client.getUserNetworkQuality().isEmpty());

            // Thirty frames at 100 ms apart give enough traffic for nonzero rates on both sides.
            push(video, audio, 30);
            // Local video stats hold a list per track, and the first entry is read.
            QNLocalVideoTrackStats sent = a.client.getLocalVideoTrackStats().get(video.getTrackID()).get(0);
            assertEquals("64x48", sent.getWidth() + "x" + sent.getHeight());
            assertTrue(sent.getUplinkFrameRate() > 0 && sent.getUplinkBitrate() > 0);
            assertTrue(a.client.getLocalAudioTrackStats().get(audio.getTrackID()).getUplinkBitrate() > 0);
            QNRemoteVideoTrackStats received = b.client.getRemoteVideoTrackStats().get(video.getTrackID());
            assertEquals("64x48", received.getWidth() + "x" + received.getHeight());
            assertTrue(received.getDownlinkFrameRate() > 0 && received.getDownlinkBitrate() > 0);
            assertTrue(b.client.getRemoteAudioTrackStats().get(audio.getTrackID()).getDownlinkBitrate() > 0);

            TestRoom.await(() -> !qualities.isEmpty() && b.client.getUserNetworkQuality().containsKey("alice"), "qos");
            // Alice's own listener gets a valid uplink grade but an INVALID downlink grade; bob's
            // view of alice has the same uplink grade and a valid downlink grade.
            QNNetworkGrade uplink = qualities.get(0).getUplinkNetworkGrade();
            assertNotEquals(QNNetworkGrade.INVALID, uplink);
            assertEquals(QNNetworkGrade.INVALID, qualities.get(0).getDownlinkNetworkGrade());
            QNNetworkQuality alice = b.client.getUserNetworkQuality().get("alice");
            assertEquals(uplink, alice.getUplinkNetworkGrade());
            assertNotEquals(QNNetworkGrade.INVALID, alice.getDownlinkNetworkGrade());
            // Alice holds no quality entry for bob.
            assertFalse(a.client.getUserNetworkQuality().containsKey("bob"));
        }
    }

    @Test
    public void fileLogHoldsTheLinesAndRoomInfoUntilDestroy() throws Exception {
        // The log file is in the application's files directory.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "qnrtc.log");
        try (TestRoom room = new TestRoom("logged")) {
            room.join("alice", null);
            Logger.warn("StatsQosTest", "a line to keep");
            String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
            assertTrue(text.contains("W/StatsQosTest: a line to keep"));
            // Joining writes a room-info line with the user, room and app.
            assertTrue(text.contains("room info: userId=alice, roomName=logged, appId=" + TestRoom.APP));
        }
        // After the TestRoom closes, new lines no longer reach the file.
        Logger.warn("StatsQosTest", "a line after destroy");
        assertFalse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("after destroy"));
    }

    @Test
    public void reporterEventsAreQueuedBatchedAndUploaded() throws Exception {
        // The private reporter field is read first so that finally can restore it.
        Field field = EventReporter.class.getDeclaredField("reporter");
        field.setAccessible(true);
        Object libraryManager = field.get(EventReporter.getInstance());
        try (TestRoom room = new TestRoom("qos")) {
            // Points a QosManager at the test server's /v1/rtcevent path; each upload below is
            // expected to hold at most 10 items, matching the 10 passed here.
            field.set(EventReporter.getInstance(), new QosManager("QosManagerV2", room.server.getApiHost(), "/v1/rtcevent", "", 10, 30, 5));
            List<JSONObject> uploads = room.server.qos.uploads;
            room.join("alice", null);
            room.join("bob", null);
            // Two joins produce enough events for a first upload of exactly 10 items.
            TestRoom.await(() -> !uploads.isEmpty(), "a full batch");
            assertEquals(10, uploads.get(0).getJSONArray("items").length());
            assertEquals(RuntimeEnvironment.getApplication().getPackageName(), uploads.get(0).getString("package"));

            // Redirecting the API host makes carol's auth fail, and the 10001 auth event is
            // expected to be uploaded without waiting for a full batch.
            ApiHostResolver.setApiHost(room.server.getApiHost() + "/refused");
            TestRoom.User carol = room.user("carol", null);
            carol.client.join(room.token("carol"), null);
            TestRoom.await(() -> events(uploads).contains("EVENT_MCS_AUTH 10001"), "the refused auth, at once");
            assertTrue(events(uploads).contains("EVENT_JOIN_ROOM 0"));
            for (JSONObject upload : uploads) {
                assertTrue(upload.getJSONArray("items").length() <= 10);
            }
            // The newest upload still carries room_name qos.
            assertEquals("qos", uploads.get(uploads.size() - 1).getString("room_name"));
        } finally {
            field.set(EventReporter.getInstance(), libraryManager);
        }
    }

    /**
     * Flattens each upload's items into "event code" strings, where the code is error_code, else
     * auth_error_code, else 0. The loop iterates over a copy taken with toArray.
     */
    private static List<String> events(List<JSONObject> uploads) {
        List<String> events = new ArrayList<>();
        for (JSONObject upload : uploads.toArray(new JSONObject[0])) {
            JSONArray items = upload.optJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                events.add(item.optString("event") + " " + item.optInt("error_code", item.optInt("auth_error_code")));
            }
        }
        return events;
    }
}
