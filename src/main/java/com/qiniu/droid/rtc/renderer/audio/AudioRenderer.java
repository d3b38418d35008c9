/*
 * Carries 16-bit PCM frames from a source to the engine's transport, the listeners and the
 * speaker. A frame enters pushAudio from the record thread, from a media track through onData, or
 * from the caller. It is then gained, mixed, muted, measured and passed on, in that order. Remote
 * track renderers forward each frame to the device renderer's playRemote. The device renderer
 * watches the headset and speakerphone state from start until setDeviceListener(null), and creates
 * its AudioTrack only on the first playout.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.http.Logger;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.EventReporter;
import com.qiniu.droid.rtc.track2.TrackImpl;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import org.webrtc.AudioTrackSink;
import org.webrtc.audio.AudioDeviceModule;

/**
 * One audio path: 16-bit PCM goes in through {@link #pushAudio}, gets the volume gain, the mixer (if
 * any) and the mute, then moves the level and reaches the frame listeners. Each track owns one
 * (new AudioRenderer()); the engine's one, made by {@link #create}, is also the audio device: it
 * records the microphone with AudioRecord, plays out with AudioTrack and follows the audio route
 * through AudioManager. A remote track's renderer is a sink of its media track and hands what it
 * renders to the device, which plays it out and gives it to the playout listeners.
 */
public class AudioRenderer implements AudioDeviceModule, AudioTrackSink {
    private static final String TAG = "AudioRenderer";
    /**
     * Length of one recorded frame in milliseconds; it sets both the read size and the pacing of
     * the record thread.
     */
    private static final int FRAME_MS = 10;

    public interface VolumeCallback {
        void onVolume(String userId, String trackId, float level);
    }

    private final List<QNAudioFrameListener> frameListeners = new CopyOnWriteArrayList<>();
    private final List<QNAudioFrameListener> playoutListeners = new CopyOnWriteArrayList<>();
    /**
     * Format of the frames passing through. onData replaces it with each incoming frame's format,
     * and setAudioFormat fixes it to 16-bit.
     */
    private volatile QNAudioFormat audioFormat = new QNAudioFormat(1, 48000, 16);
    private volatile double volume = 1.0;
    private volatile float audioLevel;
    private volatile boolean enabled = true;
    private volatile boolean muted;
    private volatile boolean communicationMode = true;
    /**
     * Set by AudioProcessor when it is created and cleared on its release; read once per frame.
     */
    private volatile AudioProcessor processor;
    private volatile VolumeCallback volumeCallback;
    private String userId;
    private TrackImpl track;

    private Context context;
    private AudioManager audioManager;
    private AudioDeviceListener deviceListener;
    private QNMicrophoneEventListener microphoneEventListener;
    private BroadcastReceiver headsetReceiver;
    private boolean headsetPlugged;
    private QNAudioDevice audioDevice;
    /**
     * The running record loop checks this each frame, and clearing it ends the loop.
     */
    private volatile Thread recordThread;
    private AudioTrack player;
    private volatile AudioTransport audioTransport;
    /**
     * Set on a remote track's renderer to the device renderer that plays its frames.
     */
    private volatile AudioRenderer playoutDevice;
    private final AudioConverter converter = new AudioConverter();

    /**
     * Only renderers made here have a context; start, startRecording and playout do nothing
     * without one.
     */
    public static AudioRenderer create(Context context, QNRTCSetting setting) {
        AudioRenderer renderer = new AudioRenderer();
        renderer.context = context;
        renderer.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return renderer;
    }

    public AudioDeviceModule getAudioDeviceModule() {
        return this;
    }

    @Override
    public void registerAudioCallback(AudioTransport transport) {
        audioTransport = transport;
    }

    public synchronized void start() {
        // Runs once: a registered receiver means the route is already being watched.
        if (headsetReceiver != null || context == null) {
            return;
        }
        headsetPlugged = audioManager.isWiredHeadsetOn();
        audioDevice = currentDevice();
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The headset plug broadcast gives state 1 when plugged in and 0 when unplugged.
                headsetPlugged = intent.getIntExtra("state", 0) == 1;
                updateAudioDevice();
            }
        };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        // The registerReceiver overload that takes export flags exists from API level 33.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(headsetReceiver, filter);
        }
    }

    public synchronized void startRecording() {
        // Recording needs route watching, so start runs first; it does nothing when already
        // started.
        start();
        if (recordThread != null || context == null) {
            return;
        }
        QNAudioFormat format = audioFormat;
        int channelConfig = format.getChannels() == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        // Bytes in 10 ms of 16-bit audio: 48000 Hz mono gives 480 samples, or 960 bytes.
        int frameBytes = format.getSampleRate() * FRAME_MS / 1000 * format.getChannels() * 2;
        int minBuffer = AudioRecord.getMinBufferSize(format.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        int audioSource = communicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
        AudioRecord record = new AudioRecord(audioSource, format.getSampleRate(),
                channelConfig, AudioFormat.ENCODING_PCM_16BIT, wholeFrames(Math.max(minBuffer, frameBytes * 4), format));
        // An AudioRecord that failed to initialize is released and reported instead of started.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            notifyRecordError(record.getState(), "AudioRecord init failed");
            return;
        }
        record.startRecording();
        // The field is set before the thread starts so the loop's identity check sees it on its
        // first pass.
        recordThread = new Thread(() -> record(record, frameBytes), "AudioRecord");
        recordThread.setDaemon(true);
        recordThread.start();
    }

    private void record(AudioRecord record, int frameBytes) {
        byte[] buffer = new byte[frameBytes];
        long nextFrameNs = System.nanoTime();
        // release, or a new thread replacing the field, stops this loop; this thread alone stops
        // and releases the record.
        while (recordThread == Thread.currentThread()) {
            int read = record.read(buffer, 0, frameBytes);
            // A negative result is an AudioRecord error code; it is reported and ends recording.
            if (read < 0) {
                notifyRecordError(read, "AudioRecord read failed");
                break;
            }
            // Copied because pushAudio changes the frame in place and hands it to listeners, while
            // buffer is reused on the next read.
            pushAudio(Arrays.copyOf(buffer, read));
            // A real microphone blocks in read(); this keeps a source that returns at once at real time.
            nextFrameNs += FRAME_MS * 1_000_000L;
            LockSupport.parkNanos(nextFrameNs - System.nanoTime());
        }
        record.stop();
        record.release();
    }

    private void notifyRecordError(int code, String message) {
        Logger.error(TAG, message + ": " + code);
        EventReporter.getInstance().reportAudioRecordError(String.valueOf(code), message);
        // Read once so a concurrent change can't clear it between the check and the call.
        QNMicrophoneEventListener listener = microphoneEventListener;
        if (listener != null) {
            listener.onRecordError(code, message);
        }
    }

    /**
     * Clears the record thread under the lock but joins outside it. The record thread's pushAudio
     * can reach the synchronized playout, so joining while holding the lock could wait forever.
     */
    public void release() {
        Thread thread;
        synchronized (this) {
            thread = recordThread;
            recordThread = null;
            if (player != null) {
                player.release();
                player = null;
            }
        }
        // Joining the current thread would never return, as when release is called from that
        // thread's own callbacks.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void pushAudio(byte[] data) {
        double gain = volume;
        // A gain of 1 leaves samples unchanged, so the pass is skipped.
        if (gain != 1.0) {
            for (int i = 0; i + 1 < data.length; i += 2) {
                AudioConverter.write(data, i, 2, clamp(AudioConverter.read(data, i, 2) * gain));
            }
        }
        AudioProcessor mixer = processor;
        if (mixer != null) {
            // The mixer sees the gained frame before muting, so music and ear monitoring still
            // play locally while muted.
            mixer.process(data);
        }
        // Muting zeroes the frame after mixing, so the level, the transport and the listeners all
        // get silence.
        if (muted || !enabled) {
            Arrays.fill(data, (byte) 0);
        }
        double sum = 0;
        for (int i = 0; i + 1 < data.length; i += 2) {
            // Samples are scaled by 2^31 and the level is their root mean square; a steady value
            // of 2^30 gives 0.5.
            double v = AudioConverter.read(data, i, 2) / 2147483648.0;
            sum += v * v;
        }
        // Under two bytes there is no sample, and the level is 0 instead of the NaN that 0/0 would
        // give.
        audioLevel = data.length < 2 ? 0 : (float) Math.sqrt(sum / (data.length / 2));
        VolumeCallback callback = volumeCallback;
        if (callback != null) {
            TrackImpl owner = track;
            callback.onVolume(userId, owner == null ? null : owner.getTrackID(), audioLevel);
        }
        QNAudioFormat format = audioFormat;
        AudioTransport transport = audioTransport;
        if (transport != null) {
            // Once registered, the engine's transport receives each frame after gain, mix and
            // mute.
            transport.recordedDataIsAvailable(data, format.getSampleRate(), format.getChannels());
        }
        for (QNAudioFrameListener listener : frameListeners) {
            // Each listener gets its own buffer over the same array, so a change made by one is
            // seen by later listeners and by the playout device.
            listener.onAudioFrameAvailable(ByteBuffer.wrap(data), data.length, format.getBitsPerSample(),
                    format.getSampleRate(), format.getChannels());
        }
        AudioRenderer device = playoutDevice;
        if (device != null) {
            // A remote track's frames reach the device renderer, which plays them.
            device.playRemote(data, format);
        }
    }

    @Override
    public void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels) {
        byte[] data = new byte[audioData.remaining()];
        audioData.get(data);
        // The format is taken from each frame, so a mid-stream change reaches pushAudio and
        // playRemote.
        audioFormat = new QNAudioFormat(numberOfChannels, sampleRate, bitsPerSample);
        pushAudio(data);
    }

    public void addRemoteTrack(org.webrtc.AudioTrack mediaTrack, AudioRenderer trackRenderer) {
        // Set before adding the sink so the first frame already has a device to play on.
        trackRenderer.playoutDevice = this;
        mediaTrack.addSink(trackRenderer);
    }

    private void playRemote(byte[] data, QNAudioFormat format) {
        QNAudioFormat own = audioFormat;
        // Converted only when the formats differ. A null result means the conversion isn't
        // supported, and the frame is dropped.
        byte[] out = own.equals(format) ? data : converter.convert(data, format, own);
        if (out == null) {
            return;
        }
        playout(out);
        for (QNAudioFrameListener listener : playoutListeners) {
            listener.onAudioFrameAvailable(ByteBuffer.wrap(out), out.length, own.getBitsPerSample(),
                    own.getSampleRate(), own.getChannels());
        }
    }

    /** Rounds a buffer size up to whole 16-bit frames of the format. */
    private static int wholeFrames(int bytes, QNAudioFormat format) {
        int frameSize = format.getChannels() * 2;
        // 1001 bytes in stereo (4-byte frames) becomes 1004; 1000 stays 1000.
        return (bytes + frameSize - 1) / frameSize * frameSize;
    }

    static int clamp(double v) {
        // Saturates to the int range instead of wrapping, then truncates toward zero.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v));
    }

    synchronized void playout(byte[] data) {
        if (context == null) {
            return;
        }
        // The AudioTrack is created on the first frame with the format current at that moment, and
        // kept until release.
        if (player == null) {
            QNAudioFormat format = audioFormat;
            int channelConfig = format.getChannels() == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int minBuffer = AudioTrack.getMinBufferSize(format.getSampleRate(), channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, format.getSampleRate(), channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, wholeFrames(Math.max(minBuffer, data.length * 4), format), AudioTrack.MODE_STREAM);
            // On failure the track is released and reported, and the next frame tries again.
            if (player.getState() != AudioTrack.STATE_INITIALIZED) {
                EventReporter.getInstance().reportAudioPlayOutError(String.valueOf(player.getState()), "AudioTrack init failed");
                player.release();
                player = null;
                return;
            }
            player.play();
        }
        // A non-blocking write returns at once; bytes the track can't take now are not written.
        player.write(data, 0, data.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    public void setSpeakerphoneEnabled(boolean enable) {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(enable);
            updateAudioDevice();
        }
    }

    private QNAudioDevice currentDevice() {
        // A wired headset wins over the speakerphone; without either the route is the earpiece.
        if (headsetPlugged) {
            return QNAudioDevice.WIRED_HEADSET;
        }
        return audioManager.isSpeakerphoneOn() ? QNAudioDevice.SPEAKERPHONE : QNAudioDevice.EARPIECE;
    }

    private void updateAudioDevice() {
        QNAudioDevice device = currentDevice();
        // Only a real change is logged and reported.
        if (device == audioDevice) {
            return;
        }
        Logger.info(TAG, "audio route changed: " + device.name());
        audioDevice = device;
        AudioDeviceListener listener = deviceListener;
        if (listener != null) {
            listener.onAudioDeviceChanged(device);
        }
    }

    /**
     * The audio route is watched from {@link #start} until the listener is cleared: a track's
     * {@link #release} stops only recording and playout.
     */
    public synchronized void setDeviceListener(AudioDeviceListener listener) {
        deviceListener = listener;
        // Clearing the listener also stops route watching, so start can register the receiver
        // again afterwards.
        if (listener == null && headsetReceiver != null) {
            context.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        microphoneEventListener = listener;
    }

    void setProcessor(AudioProcessor processor) {
        this.processor = processor;
    }

    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    public void setCommunicationMode(boolean communicationMode) {
        this.communicationMode = communicationMode;
    }

    public void setAudioFormat(int sampleRate, int channels) {
        // Always 16-bit, matching the PCM this class reads and writes.
        audioFormat = new QNAudioFormat(channels, sampleRate, 16);
    }

    public float getAudioLevel() {
        return audioLevel;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void addAudioFrameListener(QNAudioFrameListener listener) {
        // Null is ignored, so setFrameListener(null) simply clears the list.
        if (listener != null) {
            frameListeners.add(listener);
        }
    }

    public void removeAudioFrameListener(QNAudioFrameListener listener) {
        frameListeners.remove(listener);
    }

    public void addPlayoutFrameListener(QNAudioFrameListener listener) {
        playoutListeners.add(listener);
    }

    public void removePlayoutFrameListener(QNAudioFrameListener listener) {
        playoutListeners.remove(listener);
    }

    public void setFrameListener(QNAudioFrameListener listener) {
        // Replaces every frame listener with this one; null leaves none.
        frameListeners.clear();
        addAudioFrameListener(listener);
    }

    public void setVolumeCallback(VolumeCallback callback) {
        volumeCallback = callback;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setTrack(TrackImpl track) {
        this.track = track;
    }
}
