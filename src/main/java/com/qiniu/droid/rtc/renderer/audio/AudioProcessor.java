/*
 * Plays a WAV file into the audio path one frame at a time. The renderer calls process with each
 * frame, and process reads the matching stretch of music through an AudioFileReader, converts it,
 * mixes it into the frame and plays a local mix out through the renderer. The control methods and
 * process all synchronize on this object, so a seek, pause or stop takes effect between frames.
 * Progress, completion and errors go to the observer.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.audio.AudioMixingObserver;
import com.qiniu.droid.rtc.http.Logger;

import java.io.IOException;
import java.util.Arrays;

/**
 * The audio mixer behind QNAudioMixer. Each frame that passes through the engine's audio renderer
 * takes the same stretch of the music file, converted to the renderer's format: the music is mixed
 * into the frame at the mixing volume (the voice scaled by the compression ratio) and played out
 * locally at the playing volume, with the voice too when ear monitoring is on. Times are in
 * microseconds.
 */
public class AudioProcessor {
    private static final String TAG = "AudioProcessor";
    private static final int ERROR_OPEN_FAILED = 1;
    private static final int ERROR_DECODE_FAILED = 2;

    private final QNAudioFormat format;
    private final AudioRenderer renderer;
    private final AudioConverter converter = new AudioConverter();
    private AudioMixingObserver observer;
    private AudioFileReader reader;
    /**
     * Loops still to play. Reaching 0 on a decrement ends playback, so a count of 0 or below never
     * ends it.
     */
    private int loopsLeft;
    private boolean paused;
    private float mixingVolume = 1f;
    private float compressionRatio = 1f;
    private float playingVolume = 1f;
    private boolean earMonitor;

    public AudioProcessor(QNAudioFormat format, AudioRenderer renderer) {
        this.format = format;
        this.renderer = renderer;
        // Registers itself so the renderer feeds it every frame from now on; release unregisters
        // it.
        renderer.setProcessor(this);
    }

    public synchronized void setObserver(AudioMixingObserver observer) {
        this.observer = observer;
    }

    /**
     * A loop count of 1 plays the file once; 0 or a negative count loops until stopped.
     */
    public synchronized void start(String path, int loopCount) {
        // Drops any file already playing without an onStopped callback. The observer is called
        // without a null check, so setObserver must come first.
        close();
        observer.onPreparing();
        try {
            reader = new AudioFileReader(path);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "can't open " + path + ": " + e.getMessage());
            observer.onError(ERROR_OPEN_FAILED);
            return;
        }
        loopsLeft = loopCount;
        paused = false;
    }

    public synchronized void stop() {
        // close reports whether a file was open, so stopping twice fires onStopped once.
        if (close()) {
            observer.onStopped();
        }
    }

    public synchronized void pause() {
        if (reader != null && !paused) {
            paused = true;
            observer.onPaused();
        }
    }

    public synchronized void resume() {
        if (reader != null && paused) {
            paused = false;
            observer.onResumed();
        }
    }

    public synchronized long getDuration() {
        return reader == null ? 0 : reader.getDurationUs();
    }

    public synchronized long getCurrentPosition() {
        return reader == null ? 0 : reader.getPositionUs();
    }

    public synchronized void seekTo(long timeUs) {
        if (reader != null) {
            reader.seekTo(timeUs);
        }
    }

    public synchronized void setMixingVolume(float volume, float compressionRatio) {
        mixingVolume = volume;
        this.compressionRatio = compressionRatio;
    }

    public synchronized void setPlayingVolume(float volume) {
        playingVolume = volume;
    }

    public synchronized void enableEarMonitor(boolean enable) {
        earMonitor = enable;
    }

    public synchronized void release() {
        close();
        renderer.setProcessor(null);
        converter.release();
    }

    synchronized void process(byte[] data) {
        byte[] music = reader == null || paused ? null : readMusic(data.length);
        // With no music and no ear monitoring there is nothing to mix or to play locally.
        if (music == null && !earMonitor) {
            return;
        }
        // The local mix is built apart from data, so what is played out locally differs from what
        // is sent.
        byte[] local = new byte[data.length];
        for (int i = 0; i + 1 < data.length; i += 2) {
            int voice = AudioConverter.read(data, i, 2);
            double tune = music == null ? 0 : AudioConverter.read(music, i, 2);
            AudioConverter.write(local, i, 2, AudioRenderer.clamp((earMonitor ? voice : 0) + tune * playingVolume));
            if (music != null) {
                // The outgoing frame is rewritten only when there is music; ear monitoring alone
                // leaves it untouched.
                AudioConverter.write(data, i, 2, AudioRenderer.clamp(voice * compressionRatio + tune * mixingVolume));
            }
        }
        renderer.playout(local);
        // readMusic may have closed the reader at the end of the file or on an error, hence the
        // check.
        if (reader != null && music != null) {
            observer.onPlaying(reader.getPositionUs(), reader.getDurationUs());
        }
    }

    private byte[] readMusic(int length) {
        QNAudioFormat src = reader.getFormat();
        // Output bytes become frames, scaled by the rate ratio. 10 ms at 48000 Hz mono is 960
        // bytes, or 480 frames; a 44100 Hz stereo 16-bit file then gives 441 frames, which is 1764
        // raw bytes.
        long frames = length / (format.getChannels() * 2) * (long) src.getSampleRate() / format.getSampleRate();
        byte[] raw = new byte[(int) frames * src.getChannels() * src.getBitsPerSample() / 8];
        byte[] music;
        try {
            int read = reader.read(raw);
            music = converter.convert(raw, reader.getFormat(), format);
            if (music == null) {
                throw new IOException("unsupported format " + src);
            }
            // A short read means the end of the file. With loopCount 1 the decrement gives 0, so
            // the file closes and onCompleted fires. With 2 it rewinds once first.
            if (read < raw.length && --loopsLeft != 0) {
                reader.seekTo(0);
            } else if (read < raw.length) {
                close();
                observer.onCompleted();
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "mixing failed: " + e.getMessage());
            close();
            observer.onError(ERROR_DECODE_FAILED);
            return null;
        }
        // Pads with zeros or trims so the music matches the frame length exactly.
        return Arrays.copyOf(music, length);
    }

    private boolean close() {
        if (reader == null) {
            return false;
        }
        try {
            reader.close();
        } catch (IOException e) {
            Logger.warn(TAG, "close failed: " + e.getMessage());
        }
        reader = null;
        return true;
    }
}
