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

/** Local tracks, publish/unpublish, subscribe/unsubscribe, mute and remote profiles between two users. */
@RunWith(RobolectricTestRunner.class)
public class TrackPublishTest {

    @Before
    public void grantCameraAndScreen() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        QNScreenVideoTrack.checkActivityResult(QNScreenVideoTrack.SCREEN_CAPTURE_PERMISSION_REQUEST_CODE, Activity.RESULT_OK, new Intent());
    }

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

    private static List<String> ids(List<? extends QNTrack> tracks) {
        List<String> ids = new ArrayList<>();
        for (QNTrack track : tracks) {
            ids.add(track.getTrackID());
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void createsEachKindOfLocalTrackAndRefusesASecondAudioTrack() throws Exception {
        try (TestRoom room = new TestRoom("create")) {
            TestRoom.User a = room.user("alice", null);
            QNMicrophoneAudioTrack mic = a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
            assertTrue(mic.isAudio());
            assertEquals("mic", mic.getTag());
            assertNull(a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic2")));
            assertNull(a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("custom")));
            QNCameraVideoTrack camera = a.engine.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera"));
            QNScreenVideoTrack screen = a.engine.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen"));
            QNCustomVideoTrack custom = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("cv"));
            for (QNTrack video : Arrays.asList(camera, screen, custom)) {
                assertTrue(video.isVideo());
            }
            assertEquals("cv", custom.getTag());

            mic.destroy();
            QNCustomAudioTrack customAudio = a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("custom"));
            assertTrue(customAudio.isAudio());
            assertNull(a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic2")));
        }
    }

    @Test
    public void publishesWithEveryOverloadAndTheOtherUserSeesItAndSubscribes() throws Exception {
        try (TestRoom room = new TestRoom("publish")) {
            TestRoom.User a = room.user("alice", null);
            QNMicrophoneAudioTrack mic = a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
            QNCameraVideoTrack camera = a.engine.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera"));
            QNScreenVideoTrack screen = a.engine.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen"));
            QNCustomVideoTrack custom = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("cv"));
            a.client.publish(result(a, "early"), mic);
            assertTrue(a.has("early error 21002"));
            a.client.join(room.token("alice"));
            TestRoom.User b = room.join("bob", null);
            TestRoom.await(() -> a.has("state CONNECTED"), "alice connected");
            a.client.publish(result(a, "empty"), new ArrayList<>());
            assertTrue(a.has("empty error 10053"));

            a.client.publish(mic);
            TestRoom.await(() -> b.has("subscribed alice 1 0"), "bob subscribed to the microphone");
            a.client.publish(new ArrayList<>(Collections.singletonList(custom)));
            TestRoom.await(() -> b.has("subscribed alice 0 1"), "bob subscribed to the custom video");
            a.client.publish(result(a, "camera"), camera);
            a.client.publish(result(a, "screen"), new ArrayList<>(Collections.singletonList(screen)));
            TestRoom.await(() -> a.has("camera ok") && a.has("screen ok") && b.remoteTracks.size() == 4, "all published");
            List<QNLocalTrack> local = Arrays.asList(mic, camera, screen, custom);
            assertEquals(ids(local), ids(a.client.getPublishedTracks()));
            assertEquals(ids(local), ids(b.remoteTracks));
            TestRoom.await(() -> b.events.stream().filter(e -> e.startsWith("subscribed alice")).count() == 4, "4 subscriptions");
            for (QNRemoteTrack track : b.remoteTracks) {
                assertTrue(track.isSubscribed());
                assertEquals("alice", track.getUserID());
            }

            a.client.unpublish(camera, screen);
            TestRoom.await(() -> b.has("unpublished alice 2"), "bob sees camera and screen go");
            a.client.unpublish(new ArrayList<>(Collections.singletonList(mic)));
            TestRoom.await(() -> b.has("unpublished alice 1"), "bob sees the microphone go");
            assertEquals(ids(Collections.singletonList(custom)), ids(b.remoteTracks));
            assertEquals(ids(Collections.singletonList(custom)), ids(a.client.getPublishedTracks()));

            a.client.publish(result(a, "again"), mic);
            TestRoom.await(() -> a.has("again ok") && b.remoteTracks.size() == 2 && b.remoteTracks.get(1).isSubscribed(), "mic again");
            a.client.unpublish(mic);
            TestRoom.await(() -> b.remoteTracks.size() == 1, "mic gone again");
        }
    }

    @Test
    public void subscribesAndUnsubscribesByHandWithAutoSubscribeOff() throws Exception {
        try (TestRoom room = new TestRoom("manual")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            b.client.setAutoSubscribe(false);
            QNCustomVideoTrack one = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("one"));
            QNCustomVideoTrack two = a.engine.createCustomVideoTrack(new QNCustomVideoTrackConfig("two"));
            a.client.publish(a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic")), one, two);
            TestRoom.await(() -> b.has("published alice 3"), "bob sees alice's tracks");
            TestRoom.idle(500);
            assertFalse(b.events.toString().contains("subscribed"));
            QNRemoteTrack audio = b.remoteTracks.stream().filter(QNTrack::isAudio).findFirst().get();
            QNRemoteVideoTrack video = (QNRemoteVideoTrack) b.remoteTracks.stream().filter(t -> t.getTrackID().equals(one.getTrackID())).findFirst().get();
            QNRemoteVideoTrack other = (QNRemoteVideoTrack) b.remoteTracks.stream().filter(t -> t.getTrackID().equals(two.getTrackID())).findFirst().get();
            assertFalse(audio.isSubscribed() || video.isSubscribed() || other.isSubscribed());
            List<String> seen = Collections.synchronizedList(new ArrayList<>());
            for (QNRemoteVideoTrack remote : Arrays.asList(video, other)) {
                remote.setVideoFrameListener(new QNVideoFrameListener() {
                    @Override
                    public void onYUVFrameAvailable(byte[] data, QNVideoFrameType type, int w, int h, int rotation, long ts) {
                        seen.add(remote == video ? "one" : "two");
                    }

                    @Override
                    public int onTextureFrameAvailable(int id, QNVideoFrameType type, int w, int h, int rotation, long ts, float[] m) {
                        return 0;
                    }
                });
            }
            QNVideoFrame frame = new QNVideoFrame();
            frame.buffer = new byte[12];
            frame.width = 4;
            frame.height = 2;
            Runnable pushBoth = () -> {
                seen.clear();
                one.pushVideoFrame(frame);
                two.pushVideoFrame(frame);
            };

            b.client.subscribe(audio, video, other);
            TestRoom.await(() -> b.has("subscribed alice 1 2"), "bob subscribed");
            assertTrue(audio.isSubscribed() && video.isSubscribed() && other.isSubscribed());
            pushBoth.run();
            assertEquals(Arrays.asList("one", "two"), seen);
            b.client.unsubscribe(video);
            TestRoom.await(() -> !video.isSubscribed(), "bob unsubscribed the first video");
            assertTrue(audio.isSubscribed() && other.isSubscribed());
            pushBoth.run();
            assertEquals(Collections.singletonList("two"), seen);
            b.client.subscribe(video);
            TestRoom.await(() -> b.has("subscribed alice 0 1") && video.isSubscribed(), "bob subscribed the first video again");
            pushBoth.run();
            assertEquals(Arrays.asList("one", "two"), seen);
        }
    }

    @Test
    public void muteReachesTheRemoteTrackAndItsListener() throws Exception {
        try (TestRoom room = new TestRoom("mute")) {
            TestRoom.User a = room.join("alice", null);
            QNMicrophoneAudioTrack mic = a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
            a.client.publish(result(a, "mic"), mic);
            TestRoom.await(() -> a.has("mic ok"), "alice published");
            TestRoom.User b = room.join("bob", null);
            TestRoom.await(() -> b.has("subscribed alice 1 0"), "bob, joining later, subscribed");
            QNRemoteTrack remote = b.remoteTracks.get(0);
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

            mic.setMuted(true);
            TestRoom.await(() -> heard.contains("muted true"), "bob hears the mute");
            assertTrue(mic.isMuted() && remote.isMuted());
            mic.setMuted(false);
            TestRoom.await(() -> heard.contains("muted false"), "bob hears the unmute");
            assertFalse(remote.isMuted());
        }
    }

    @Test
    public void remoteProfileChangeReachesTheListener() throws Exception {
        try (TestRoom room = new TestRoom("profile")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            a.client.publish(a.engine.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera").setMultiProfileEnabled(true)));
            TestRoom.await(() -> b.has("subscribed alice 0 1"), "bob subscribed");
            QNRemoteVideoTrack remote = (QNRemoteVideoTrack) b.remoteTracks.get(0);
            assertTrue(remote.isMultiProfileEnabled());
            List<QNTrackProfile> heard = Collections.synchronizedList(new ArrayList<>());
            remote.setTrackInfoChangedListener(new QNTrackInfoChangedListener() {
                @Override
                public void onMuteStateChanged(boolean muted) {
                }

                @Override
                public void onVideoProfileChanged(QNTrackProfile profile) {
                    heard.add(profile);
                }
            });

            remote.setProfile(QNTrackProfile.LOW);
            TestRoom.await(() -> heard.contains(QNTrackProfile.LOW), "bob hears the low profile");
            remote.setProfile(QNTrackProfile.HIGH);
            TestRoom.await(() -> heard.contains(QNTrackProfile.HIGH), "bob hears the high profile");
            assertEquals(Arrays.asList(QNTrackProfile.LOW, QNTrackProfile.HIGH), heard);
        }
    }
}
