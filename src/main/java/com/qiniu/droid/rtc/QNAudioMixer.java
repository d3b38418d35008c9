/*
 * Wraps an audio-mixing manager obtained from DnsProvider to play one music file into the mix,
 * forwarding start, stop, pause, resume, seek, volume and ear-monitor calls to it. Each control
 * call does nothing when no manager was returned. The mixer registers itself as the manager's
 * observer and reposts each callback to the main looper, where it updates the current mixer state
 * and notifies the listener on that thread.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.http.MediaUtils;
import com.qiniu.droid.rtc.engine.DnsProvider;
import com.qiniu.droid.rtc.audio.AudioMixingObserver;
import com.qiniu.droid.rtc.renderer.audio.AudioProcessor;

public class QNAudioMixer implements AudioMixingObserver {
    private final String mMusicPath;
    private final QNAudioMixerListener mAudioMixerListener;
    private final AudioProcessor mAudioMixingManager;
    private Handler mMainHandler;
    /**
     * Written only inside runnables posted to the main thread; volatile so that a write there is
     * visible to any other thread that reads it.
     */
    private volatile QNAudioMixerState mCurrentMixerState;
    /**
     * Cached duration in microseconds; 0 means not yet known, so a real zero result is recomputed
     * on every call.
     */
    private long mDurationUs;

    /**
     * If DnsProvider returns null, no observer is registered, every control call is a no-op and
     * getCurrentPosition returns 0.
     */
    protected QNAudioMixer(String musicPath, QNAudioMixerListener listener) {
        mMusicPath = musicPath;
        mAudioMixerListener = listener;

        mAudioMixingManager = DnsProvider.getAudioMixingManager();
        mMainHandler = new Handler(Looper.getMainLooper());

        if (mAudioMixingManager != null) {
            mAudioMixingManager.setObserver(this);
        }
    }

    /**
     * Plays the file once.
     */
    public void start() {
        start(1);
    }

    public void start(int loopCount) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.start(mMusicPath, loopCount);
        }
    }

    public void stop() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.stop();
        }
    }

    public void resume() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.resume();
        }
    }

    public void pause() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.pause();
        }
    }

    /**
     * Returns the length in microseconds, computing it on first use and caching it; for example, a
     * file probed at 2500 ms gives 2500000.
     */
    public long getDuration() {
        if (mDurationUs != 0) {
            return mDurationUs;
        }

        // The manager's duration is preferred; the file is probed only when it reports 0.
        if (mAudioMixingManager != null && mAudioMixingManager.getDuration() != 0) {
            mDurationUs = mAudioMixingManager.getDuration();
        } else {
            // the file's duration is given in milliseconds
            mDurationUs = MediaUtils.getMediaDuration(mMusicPath) * 1000L;
        }
        return mDurationUs;
    }

    public long getCurrentPosition() {
        if (mAudioMixingManager != null) {
            return mAudioMixingManager.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(long timeUs) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.seekTo(timeUs);
        }
    }

    public void setMixingVolume(float volume, float compressionRatio) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setMixingVolume(volume, compressionRatio);
        }
    }

    public void setPlayingVolume(float volume) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setPlayingVolume(volume);
        }
    }

    public void enableEarMonitor(boolean enableEarMonitor) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.enableEarMonitor(enableEarMonitor);
        }
    }

    @Override
    public void onPlaying(long currentTime, long totalTime) {
        // The state changes and onStateChanged fires only on the first progress callback after
        // some other state, while onMixing fires on every callback with currentTime; totalTime is
        // not used.
        mMainHandler.post(() -> {
            if (mCurrentMixerState != QNAudioMixerState.MIXING) {
                mCurrentMixerState = QNAudioMixerState.MIXING;
                if (mAudioMixerListener != null) {
                    mAudioMixerListener.onStateChanged(mCurrentMixerState);
                }
            }
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onMixing(currentTime);
            }
        });
    }

    /**
     * Preparing and resumed events leave the state alone; after a resume the state returns to
     * MIXING with the next onPlaying.
     */
    @Override
    public void onPreparing() {
    }

    @Override
    public void onResumed() {
    }

    /**
     * Unlike onPlaying, this and the paused and completed handlers set the state and notify even
     * when it already has that value, so each repeated event reaches the listener.
     */
    @Override
    public void onStopped() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.STOPPED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onPaused() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.PAUSED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onCompleted() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.COMPLETED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    /**
     * Errors reach the listener without changing the current mixer state.
     */
    @Override
    public void onError(int code) {
        mMainHandler.post(() -> {
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onError(code);
            }
        });
    }
}
