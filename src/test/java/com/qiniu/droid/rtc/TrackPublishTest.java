/*
 * Checks two users sharing a TestRoom. The local tracks a user can create are checked, and so is
 * publishing them and removing them. It also checks how the other user subscribes to them, both
 * automatically and by hand, and how mute and profile changes reach that user. Each test opens a
 * room in try-with-resources and waits on strings recorded in each user's events list. Those
 * strings come from the callbacks below and from the room's own listeners. A @Before step runs
 * first so that camera and screen tracks can be created.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Local tracks, publish/unpublish, subscribe/unsubscribe, mute and remote profiles between two users. */
@RunWith(RobolectricTestRunner.class)
public class TrackPublishTest {

    /**
     * Registers a front camera as id 0 in Robolectric's camera shadow and records an accepted
     * screen-capture result. Without the shadow camera, createCameraVideoTrack has nothing to
     * open. VideoTrackTest shows that createScreenVideoTrack returns null until
     * checkActivityResult has accepted a result with the permission request code.
     */
    @Before
    public void grantCameraAndScreen() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        QNScreenVideoTrack.checkActivityResult(QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE, Activity.RESULT_OK, new Intent());
    }

    /**
     * Turns the publish outcome into "<name> ok" or "<name> error <code>" in the user's events.
     * Tests can then wait for a specific publish by name, for example "early error 21002".
     */
    private static QNPublishResultCallback result(TestRoom.User user, String name) {
        return new QNPublishResultCallback() {
            @Override
            public void onPublished() {
                user.events.add(name + " ok");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                user.events.add(name + " error " + errorCode);
            }
        };
    }

    /**
     * Sorting the IDs makes comparisons ignore order. Unpublishing camera, screen, mic still
     * compares equal to a list built in any other order.
     */
    private static List<String> ids(List<? extends QNTrack> tracks) {
        List<String> ids = new ArrayList<>();
        for (QNTrack track : tracks) {
            ids.add(track.getTrackID());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void refusesASecondAudioTrackUntilTheFirstIsDestroyed() throws Exception {
        try (TestRoom room = new TestRoom("create")) {
            TestRoom.User a = room.user("alice", null);
            QNMicrophoneAudioTrack mic = a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
            assertNull(a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("custom")));
            mic.destroy();
            assertNotNull(a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("custom")));
            assertNull(a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic2")));
        }
    }

    @Test
    public void publishedTracksReachTheOtherUserWhoSubscribes() throws Exception {
        try (TestRoom room = new TestRoom("publish")) {
            TestRoom.User a = room.user("alice", null);
            QNMicrophoneAudioTrack mic = a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
            QNCameraVideoTrack camera = a.engine.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera"));
            QNScreenVideoTrack screen = a.engine.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen"));
            QNCustomVideoTrack custom = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("cv"));
            // Alice has not joined yet, so publish fails with 21002. The result is asserted at
            // once rather than awaited.
            a.client.publish(result(a, "early"), mic);
            assertTrue(a.has("early error 21002"));
            a.client.join(room.token("alice"));
            // room.user only creates alice's engine and client, and she joins by hand with her
            // token above. room.join creates bob and joins him in one step.
            TestRoom.User b = room.join("bob", null);
            TestRoom.await(() -> a.has("state CONNECTED"), "alice connected");
            // An empty track list is rejected with its own code, 10053, after the connection is
            // up.
            a.client.publish(result(a, "empty"), new ArrayList<>());
            assertTrue(a.has("empty error 10053"));

            a.client.publish(result(a, "all"), mic, camera, screen, custom);
            // Bob keeps the default auto-subscribe, so publishing alone leads to his subscription.
            // The 1 and 3 match the one audio and three video tracks just published.
            TestRoom.await(() -> a.has("all ok") && b.has("subscribed alice 1 3"), "bob subscribed to all");
            List<QNLocalTrack> local = Arrays.asList(mic, camera, screen, custom);
            assertEquals(ids(local), ids(a.client.getPublishedTracks()));
            assertEquals(ids(local), ids(b.remoteTracks));
            assertTrue(b.remoteTracks.stream().allMatch(QNRemoteTrack::isSubscribed));

            // The order of arguments here differs from the publish order. The sorted ids()
            // comparison below is not affected by it.
            a.client.unpublish(camera, screen, mic);
            TestRoom.await(() -> b.has("unpublished alice 3"), "bob sees three tracks go");
            assertEquals(ids(Collections.singletonList(custom)), ids(b.remoteTracks));
            assertEquals(ids(Collections.singletonList(custom)), ids(a.client.getPublishedTracks()));
            a.client.publish(result(a, "again"), mic);
            // A track that was unpublished can be published again. The check on index 1 expects
            // the republished mic to be appended after the custom track that stayed in bob's list.
            TestRoom.await(() -> a.has("again ok") && b.remoteTracks.size() == 2 && b.remoteTracks.get(1).isSubscribed(), "mic again");
        }
    }

    /**
     * Finds the user's remote copy of a local track by matching track IDs. get() throws if that
     * user has no such remote track.
     */
    private static QNRemoteTrack remote(TestRoom.User user, QNTrack track) {
        return user.remoteTracks.stream().filter(t -> t.getTrackID().equals(track.getTrackID())).findFirst().get();
    }

    @Test
    public void subscribesAndUnsubscribesByHandWithAutoSubscribeOff() throws Exception {
        try (TestRoom room = new TestRoom("manual")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            // Auto-subscribe is turned off before alice publishes, so bob only gets "published"
            // events and every subscription below is explicit.
            b.client.setAutoSubscribe(false);
            QNCustomVideoTrack one = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("one"));
            QNCustomVideoTrack two = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("two"));
            QNCustomAudioTrack voice = a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("voice"));
            a.client.publish(voice, one, two);
            TestRoom.await(() -> b.has("published alice 3"), "bob sees alice's tracks");
            // Gives any unwanted automatic subscription half a second of looper time to show up
            // before the check below.
            TestRoom.idle(500);
            assertFalse(b.events.toString().contains("subscribed"));
            QNRemoteAudioTrack audio = (QNRemoteAudioTrack) remote(b, voice);
            QNRemoteVideoTrack video = (QNRemoteVideoTrack) remote(b, one);
            QNRemoteVideoTrack other = (QNRemoteVideoTrack) remote(b, two);
            assertFalse(audio.isSubscribed() || video.isSubscribed() || other.isSubscribed());
            // CopyOnWriteArrayList lets frame callbacks add entries while the test thread reads
            // the sizes.
            List<byte[]> seenOne = new CopyOnWriteArrayList<>();
            List<byte[]> seenTwo = new CopyOnWriteArrayList<>();
            video.setVideoFrameListener(VideoTrackTest.listener(seenOne));
            other.setVideoFrameListener(VideoTrackTest.listener(seenTwo));
            AudioTest.Frames heard = new AudioTest.Frames();
            audio.setAudioFrameListener(heard);

            b.client.subscribe(audio, video, other);
            TestRoom.await(() -> b.has("subscribed alice 1 2"), "bob subscribed");
            assertTrue(audio.isSubscribed() && video.isSubscribed() && other.isSubscribed());
            // Only the first video and the audio are dropped. The second video must stay
            // subscribed.
            b.client.unsubscribe(video, audio);
            TestRoom.await(() -> !video.isSubscribed() && !audio.isSubscribed(), "bob unsubscribed the first video and the audio");
            assertTrue(other.isSubscribed());
            QNVideoFrame frame = VideoTrackTest.nv21Frame(VideoTrackTest.NV21, 1000);
            one.pushVideoFrame(frame);
            two.pushVideoFrame(frame);
            AudioTest.push(voice, 1000);
            // The three counts are frames seen on track one, frames seen on track two, and audio
            // frames heard. Only track two is still subscribed, so this gives "0 1 0".
            assertEquals("0 1 0", seenOne.size() + " " + seenTwo.size() + " " + heard.count);
            b.client.subscribe(video, audio);
            // The event counts only the tracks subscribed in this call, one audio and one video,
            // hence "1 1".
            TestRoom.await(() -> b.has("subscribed alice 1 1") && video.isSubscribed(), "bob subscribed them again");
            one.pushVideoFrame(frame);
            AudioTest.push(voice, 1000);
            // Track two's count stays at 1 because no new frame is pushed to it. The re-subscribed
            // video and audio each receive their first frame.
            assertEquals("1 1 1", seenOne.size() + " " + seenTwo.size() + " " + heard.count);
        }
    }

    @Test
    public void muteAndProfileChangesReachTheRemoteTrackAndItsListener() throws Exception {
        try (TestRoom room = new TestRoom("mute")) {
            TestRoom.User a = room.join("alice", null);
            // Multi-profile is enabled on the local config, and the check below expects the remote
            // side to report it too.
            QNCameraVideoTrack camera = a.engine.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera").setMultiProfileEnabled(true));
            a.client.publish(result(a, "camera"), camera);
            TestRoom.await(() -> a.has("camera ok"), "alice published");
            TestRoom.User b = room.join("bob", null);
            // Bob joins after the track is already published and is still auto-subscribed to it,
            // with 0 audio and 1 video.
            TestRoom.await(() -> b.has("subscribed alice 0 1"), "bob, joining later, subscribed");
            QNRemoteVideoTrack remote = (QNRemoteVideoTrack) b.remoteTracks.get(0);
            assertTrue(remote.isMultiProfileEnabled());
            // A synchronized list, because the info-changed callbacks are read from the test
            // thread.
            List<String> heard = Collections.synchronizedList(new ArrayList<>());
            remote.setTrackInfoChangedListener(new QNTrackInfoChangedListener() {
                @Override
                public void onMuteStateChanged(boolean muted) {
                    heard.add("muted " + muted);
                }

                @Override
                public void onVideoProfileChanged(QNTrackProfile profile) {
                    heard.add("profile " + profile);
                }
            });

            camera.setMuted(true);
            TestRoom.await(() -> heard.contains("muted true"), "bob hears the mute");
            assertTrue(camera.isMuted() && remote.isMuted());
            camera.setMuted(false);
            TestRoom.await(() -> heard.contains("muted false"), "bob hears the unmute");
            assertFalse(remote.isMuted());
            // The profile is requested on bob's remote track, and the change is reported to bob's
            // own listener.
            remote.setProfile(QNTrackProfile.LOW);
            TestRoom.await(() -> heard.contains("profile LOW"), "bob hears the low profile");
            // The exact list proves that each change was reported once and in order, with no
            // repeated mute events.
            assertEquals(Arrays.asList("muted true", "muted false", "profile LOW"), heard);
        }
    }
}
