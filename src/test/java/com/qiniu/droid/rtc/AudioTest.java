/*
 * Robolectric tests of the SDK's audio paths: microphone capture from a faked AudioRecord, custom
 * PCM converted to 16-bit 48 kHz mono, remote audio reaching its track and the mixed listener,
 * speakerphone and headset routing, and mixing a WAV file. fakeMicrophone() installs a
 * ShadowAudioRecord source that fills each read with MIC_SAMPLE, or returns micError once it is
 * set, and records which audio sources were opened. Tests either initialise QNRTC through start(),
 * so that tearDown deinitialises it, or use a TestRoom with joined users. Frames keeps the last
 * delivered frame, and most checks look at its last sample and its format string.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.qiniu.droid.rtc.engine.RtcEngine;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * As a 16-bit sample this gives a volume level of 1000 / 32768, about 0.0305.
     */
    private static final short MIC_SAMPLE = 1000;
    /**
     * Volatile because the test thread sets it while the recording thread reads it; zero means
     * reads succeed.
     */
    private volatile int micError;
    /**
     * Only tests that called start() deinitialise in tearDown; TestRoom tests close their room
     * instead.
     */
    private boolean started;

    /** Keeps the last frame a listener got, as 16-bit samples, with its format. */
    static class Frames implements QNAudioFrameListener {
        /**
         * Written on the audio thread and polled by the test thread, hence volatile.
         */
        volatile short[] samples = new short[0];
        volatile String format;
        volatile int count;

        @Override
        public void onAudioFrameAvailable(ByteBuffer data, int size, int bits, int rate, int channels) {
            // Reads size / 2 little-endian 16-bit samples starting at the buffer's current
            // position, so it assumes 16-bit data.
            short[] s = new short[size / 2];
            data.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
            samples = s;
            // E.g. "16/48000/1" for 16-bit, 48 kHz, mono.
            format = bits + "/" + rate + "/" + channels;
            count++;
        }

        int sample() {
            short[] s = samples;
            // Integer.MIN_VALUE before any frame matches no short, so a wait on a sample value
            // stays false until a frame arrives.
            return s.length == 0 ? Integer.MIN_VALUE : s[s.length - 1];
        }

        void awaitMore(int frames) {
            // The count is read first, so the wait only ends after frames that arrive after this
            // call.
            int until = count + frames;
            TestRoom.await(() -> count >= until, frames + " more frames");
        }
    }

    /**
     * The LinkedHashSet keeps the order in which sources were first opened and drops repeats, so a
     * size of 2 means two different sources.
     */
    private final Set<Integer> recordSources = Collections.synchronizedSet(new LinkedHashSet<>());

    /** Each AudioRecord reads MIC_SAMPLE, or micError once set; recordSources gets the audio sources read from. */
    private void fakeMicrophone() {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                if (micError != 0) {
                    return micError;
                }
                // Writes each 16-bit value low byte first; an odd trailing byte is left untouched,
                // yet the full size is still returned.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    buffer[i] = (byte) MIC_SAMPLE;
                    buffer[i + 1] = (byte) (MIC_SAMPLE >> 8);
                }
                return size;
            }
        };
        // The provider is consulted for each AudioRecord, so every recorder shares the same
        // source.
        ShadowAudioRecord.setSourceProvider(record -> {
            recordSources.add(record.getAudioSource());
            return source;
        });
    }

    private RtcEngine start() {
        fakeMicrophone();
        QNRTC.init(RuntimeEnvironment.getApplication(), null, null);
        started = true;
        return QNRTC.getEngine();
    }

    @After
    public void tearDown() {
        if (started) {
            QNRTC.deinit();
        }
    }

    @Test
    public void microphoneRecordsThroughTheEngineDevice() {
        RtcEngine engine = start();
        QNMicrophoneAudioTrack mic = engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
        Frames frames = new Frames();
        mic.setAudioFrameListener(frames);
        // 1000 is MIC_SAMPLE passed through at the default volume.
        TestRoom.await(() -> frames.sample() == 1000, "recorded samples");
        assertEquals("16/48000/1", frames.format);
        assertEquals(1000 / 32768f, mic.getVolumeLevel(), 1e-4);

        mic.setVolume(2);
        TestRoom.await(() -> frames.sample() == 2000, "recording volume 2");
        // A negative volume is ignored: three more frames still carry 2000.
        mic.setVolume(-1);
        frames.awaitMore(3);
        assertEquals(2000, frames.sample());

        // Disabling audio keeps frames flowing but with zero samples and a zero level.
        engine.setAudioEnabled(false);
        TestRoom.await(() -> frames.sample() == 0 && mic.getVolumeLevel() == 0, "disabled audio");
        engine.setAudioEnabled(true);
        TestRoom.await(() -> frames.sample() == 2000, "enabled audio");

        List<Integer> errors = Collections.synchronizedList(new ArrayList<>());
        mic.setMicrophoneEventListener((code, message) -> errors.add(code));
        // The next read returns ERROR_INVALID_OPERATION, and the listener must have got exactly
        // that one code when the check runs.
        micError = AudioRecord.ERROR_INVALID_OPERATION;
        TestRoom.await(() -> !errors.isEmpty(), "record error");
        assertEquals(Collections.singletonList(AudioRecord.ERROR_INVALID_OPERATION), errors);
    }

    @Test
    public void microphoneQualityAndModeReachTheRecorderAndTheSubscriber() throws Exception {
        fakeMicrophone();
        try (TestRoom room = new TestRoom("mic")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            QNMicrophoneAudioTrack mic = a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic")
                    .setAudioQuality(new QNAudioQuality(44100, 2, 16, 128)).setCommunicationModeOn(false));
            a.client.publish(mic);
            TestRoom.await(() -> b.has("subscribed alice 1 0"), "bob subscribed");
            Frames frames = new Frames();
            ((QNRemoteAudioTrack) b.remoteTracks.get(0)).setAudioFrameListener(frames);
            TestRoom.await(() -> frames.sample() == MIC_SAMPLE, "bob hears the microphone");
            assertEquals("16/44100/2", frames.format);
            a.client.unpublish(mic);
            mic.destroy();
            // Default config; the source order checked below shows communication mode off records
            // from MIC and the default records from VOICE_COMMUNICATION.
            a.engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("voice"));
            TestRoom.await(() -> recordSources.size() == 2, "second recording");
            assertEquals(Arrays.asList(MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.VOICE_COMMUNICATION),
                    new ArrayList<>(recordSources));
        }
    }

    @Test
    public void customAudioIsConvertedToTheDeviceFormat() {
        RtcEngine engine = start();
        QNCustomAudioTrack custom = engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("custom"));
        Frames frames = new Frames();
        custom.setAudioFrameListener(frames);

        // 24 kHz, stereo, 8-bit unsigned: left 128+k, right 130+k, so the mono mean is k+1 (256(k+1) in 16 bits).
        byte[] pcm8 = new byte[100 * 2];
        for (int k = 0; k < 100; k++) {
            pcm8[2 * k] = (byte) (128 + k);
            pcm8[2 * k + 1] = (byte) (130 + k);
        }
        // Delivery is synchronous, since the frame is checked straight after the push. 100 stereo
        // frames at 24 kHz become 200 mono samples at 48 kHz; odd outputs lie halfway between
        // neighbours, e.g. sample 1 is 384, between 256 (k=0) and 512 (k=1), and the last repeats
        // 256 × 100.
        custom.pushAudioFrame(new QNAudioFrame(ByteBuffer.wrap(pcm8), pcm8.length, 8, 24000, 2));
        assertEquals("16/48000/1", frames.format);
        assertEquals(200, frames.samples.length);
        for (int i = 0; i < 199; i++) {
            assertEquals("sample " + i, 256 + 128 * i, frames.samples[i]);
        }
        assertEquals(256 * 100, frames.samples[199]);
        // The volume level is the RMS of the delivered samples on the 1/32768 scale.
        assertEquals(rms(frames.samples), custom.getVolumeLevel(), 1e-4);

        byte[] same = {1, 2, 3, 4};
        // Input already in the device format passes unchanged: bytes 01 02 become 0x0201.
        custom.pushAudioFrame(new QNAudioFrame(ByteBuffer.wrap(same), 4, 16, 48000, 1));
        assertArrayEquals(new short[] {0x0201, 0x0403}, frames.samples);
        // 40 bits per sample is not accepted, so no frame is delivered and the count stays at 2.
        custom.pushAudioFrame(new QNAudioFrame(ByteBuffer.wrap(pcm8), 200, 40, 48000, 1));
        assertEquals(2, frames.count);
    }

    @Test
    public void remoteAudioReachesItsTrackAndTheMixedListenerOnly() throws Exception {
        try (TestRoom room = new TestRoom("audio")) {
            TestRoom.User a = room.join("alice", null);
            TestRoom.User b = room.join("bob", null);
            QNCustomAudioTrack alice = a.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("alice"));
            QNCustomAudioTrack bob = b.engine.createCustomAudioTrack(new QNCustomAudioTrackConfig("bob"));
            Frames mixed = new Frames();
            b.client.setRemoteTracksMixedAudioListener(mixed);
            a.client.publish(alice);
            TestRoom.await(() -> b.has("subscribed alice 1 0"), "bob subscribed");
            QNRemoteAudioTrack remote = (QNRemoteAudioTrack) b.remoteTracks.get(0);
            Frames frames = new Frames();
            remote.setAudioFrameListener(frames);

            // Bob's own pushed audio reaches neither his mixed listener nor alice's remote track;
            // only alice's 1000 appears, once in each.
            push(bob, 3000);
            push(alice, 1000);
            assertEquals(1, frames.count);
            assertEquals(1000, frames.sample());
            assertEquals(1000 / 32768f, remote.getVolumeLevel(), 1e-4);
            assertEquals(1, mixed.count);
            assertEquals(1000, mixed.sample());

            // Remote volume 0.5 halves both the per-track and the mixed sample, 1000 to 500.
            remote.setVolume(0.5);
            push(alice, 1000);
            assertEquals(500, frames.sample());
            assertEquals(500, mixed.sample());
            Frames replaced = new Frames();
            // Replacing the mixed listener moves delivery to the new one and null stops it, while
            // the track listener keeps counting: 4 track frames, 2 for the first mixed listener, 1
            // for its replacement.
            b.client.setRemoteTracksMixedAudioListener(replaced);
            push(alice, 1000);
            b.client.setRemoteTracksMixedAudioListener(null);
            push(alice, 1000);
            assertEquals(4, frames.count);
            assertEquals(2, mixed.count);
            assertEquals(1, replaced.count);
        }
    }

    static void push(QNCustomAudioTrack track, int sample) {
        // 960 bytes are 480 16-bit samples, 10 ms of mono audio at 48 kHz.
        ByteBuffer pcm = ByteBuffer.allocate(960).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort((short) sample);
        }
        track.pushAudioFrame(new QNAudioFrame(pcm, 960, 16, 48000, 1));
    }

    @Test
    public void speakerphoneAndHeadsetChangeTheAudioRoute() {
        RtcEngine engine = start();
        List<QNAudioDevice> routes = Collections.synchronizedList(new ArrayList<>());
        QNRTC.createClient(null, null).setRTCEventListener(routes::add);
        Frames frames = new Frames();
        QNMicrophoneAudioTrack mic = engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
        mic.setAudioFrameListener(frames);
        // The microphone is destroyed after one frame, and the count checked at the end proves
        // that route changes don't restart recording.
        frames.awaitMore(1);
        mic.destroy();
        int recorded = frames.count;

        engine.setSpeakerphoneEnabled(true);
        headset(1);
        headset(0);
        engine.setSpeakerphoneEnabled(false);
        TestRoom.idle(50);
        // Headset unplugged with speaker still on goes back to SPEAKERPHONE; turning the speaker
        // off then gives EARPIECE.
        assertEquals(Arrays.asList(QNAudioDevice.SPEAKERPHONE, QNAudioDevice.WIRED_HEADSET,
                QNAudioDevice.SPEAKERPHONE, QNAudioDevice.EARPIECE), routes);
        assertEquals(recorded, frames.count);
    }

    @Test
    public void audioMixerMixesAWavFile() throws IOException {
        File wav = tmp.newFile("music.wav");
        // 8000 stereo frames at 16 kHz last 0.5 s, hence a duration of 500,000 µs.
        writeWav(wav, 16000, 2, 8000, (short) 8000);
        RtcEngine engine = start();
        QNMicrophoneAudioTrack mic = engine.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
        Frames frames = new Frames();
        mic.setAudioFrameListener(frames);
        AtomicInteger played = new AtomicInteger();
        // Decodes the first little-endian 16-bit sample of each buffer written to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.set((short) ((data[1] << 8) | (data[0] & 0xff))));
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        QNAudioMixerListener listener = new QNAudioMixerListener() {
            @Override
            public void onStateChanged(QNAudioMixerState state) {
                states.add(state.name());
            }

            @Override
            public void onMixing(long currentTimeUs) {
            }

            @Override
            public void onError(int errorCode) {
                states.add("error " + errorCode);
            }
        };
        QNAudioMixer mixer = mic.createAudioMixer(wav.getPath(), listener);
        assertEquals(500_000, mixer.getDuration());

        mixer.setMixingVolume(0.5f, 1f);
        mixer.setPlayingVolume(0.25f);
        mixer.enableEarMonitor(true);
        mixer.start();
        // Recorded: 1000 from the microphone plus 8000 × 0.5 = 5000. Played with ear monitoring:
        // 1000 plus 8000 × 0.25 = 3000.
        TestRoom.await(() -> states.size() == 1 && frames.sample() == 1000 + 4000 && played.get() == 1000 + 2000, "mixing");
        mixer.pause();
        // While paused only the microphone's 1000 is heard on both paths.
        TestRoom.await(() -> states.size() == 2 && frames.sample() == 1000 && played.get() == 1000, "paused");
        mixer.seekTo(250_000);
        assertEquals(250_000, mixer.getCurrentPosition());
        mixer.resume();
        TestRoom.await(() -> states.size() == 3 && frames.sample() == 5000, "resumed");
        assertTrue(mixer.getCurrentPosition() > 250_000);
        mixer.stop();
        TestRoom.await(() -> states.size() == 4, "stopped");
        // Starting again after a stop plays to the end, adding MIXING and then COMPLETED.
        mixer.start();
        TestRoom.await(() -> states.size() == 6, "completed");
        assertEquals(Arrays.asList("MIXING", "PAUSED", "MIXING", "STOPPED", "MIXING", "COMPLETED"), states);

        // A null path yields no mixer, while a missing file only fails on start(), with error code
        // 1.
        assertNull(mic.createAudioMixer(null, listener));
        mic.createAudioMixer(tmp.getRoot() + "/none.wav", listener).start();
        TestRoom.await(() -> states.size() == 7, "error");
        assertEquals("error 1", states.get(6));
    }

    private static void writeWav(File file, int rate, int channels, int frames, short value) throws IOException {
        // Writes a 44-byte PCM header (RIFF size 36 + data, 16-byte fmt chunk, format 1, byte rate
        // rate × channels × 2, block align channels × 2, 16 bits) and fills the rest with value;
        // 8000 stereo frames make 32000 data bytes.
        int size = frames * channels * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(ascii("RIFF")).putInt(36 + size).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put(ascii("data")).putInt(size);
        while (wav.hasRemaining()) {
            wav.putShort(value);
        }
        Files.write(file.toPath(), wav.array());
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static void headset(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        // Idling lets the broadcast receivers run before the next step.
        TestRoom.idle(10);
    }

    private static float rms(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            // Normalised by 32768 to match getVolumeLevel()'s scale.
            sum += (s / 32768.0) * (s / 32768.0);
        }
        return (float) Math.sqrt(sum / samples.length);
    }
}
