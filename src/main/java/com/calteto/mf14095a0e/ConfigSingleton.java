/*
 * Owns the live stream's single MediaPlayer and turns its events into four listener calls.
 * startMedia sets isPlaying and prepares a player. onPrepared starts it and reports play, a
 * completion reports a cut, and an error reports a connection error after releasing the player.
 * reconnectMedia rebuilds the player only while isPlaying still holds. stopMedia and forceStop
 * clear the flag and release the player; only stopMedia tells the stop listener. The station
 * settings are read from the stored context, and a sleep timer ends in stopMedia.
 */
package com.calteto.mf14095a0e;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * Process-wide player state: the one MediaPlayer of the live stream, the listeners that report its
 * events, the station settings and the sleep timer.
 */
public class ConfigSingleton {
    /**
     * Built lazily by getInstance. resetInstance drops it so the next call builds a fresh one with
     * no player, flag or listeners.
     */
    private static ConfigSingleton instance;

    // The user has the stream on, from startMedia until stopMedia or forceStop, through a cut too.
    public volatile boolean isPlaying = false;

    /**
     * Set by MainActivity. preparePlayer and the settings getters dereference it, so before
     * setParentContext they throw NullPointerException.
     */
    Context parentContext;
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * The elapsedRealtime at which the sleep timer runs out. It is not cleared when the timer
     * ends, so getCountDownRemains goes negative afterwards.
     */
    private long countDownEnd;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null)
            instance = new ConfigSingleton();
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        parentContext = context;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * True only once a player is prepared and running, so it is false while buffering or after a
     * cut, even with isPlaying set.
     */
    public synchronized boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public synchronized void startMedia() {
        isPlaying = true;
        preparePlayer();
    }

    // Called after a cut; it does nothing once the user has stopped the stream.
    public synchronized void reconnectMedia() {
        if (isPlaying)
            preparePlayer();
    }

    /**
     * The stop listener fires after the release, so it always sees the stream off; the receivers
     * and the sleep timer stop through here.
     */
    public void stopMedia() {
        forceStop();
        if (onStopMediaListener != null)
            onStopMediaListener.onStop();
    }

    // Releases the player without telling the listeners; a released player that was still
    // preparing never starts.
    public synchronized void forceStop() {
        isPlaying = false;
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * isPlaying is left as it is, so after an error or a cut a later reconnectMedia can still
     * build a new player.
     */
    private void preparePlayer() {
        // Only one player exists at a time: the one from an earlier start or reconnect goes before
        // the new one is made.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                if (onPlayMediaListener != null)
                    onPlayMediaListener.onPlay();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onAudioCutListener != null)
                    onAudioCutListener.onCompletion();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Handled, so the player does not report a completion (a cut) as well.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(parentContext.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            connectionError();
        }
    }

    /**
     * Only the player is dropped; isPlaying stays true, so the error listener can still reconnect.
     */
    private synchronized void connectionError() {
        releasePlayer();
        if (onConnectionErrorListener != null)
            onConnectionErrorListener.onError();
    }

    public boolean getLive() {
        return parentContext.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return parentContext.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return parentContext.getString(R.string.logo_url);
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    // Sleep timer: stops playback when it runs out, then clears itself.
    public void setCountDownTimer(long millis, Context context) {
        // Only one sleep timer is ever pending; a new call replaces the running one.
        cancelCountDownTimer();
        // With millis 600000 set at elapsedRealtime 1000000, countDownEnd is 1600000, and
        // getCountDownRemains falls from 600000 toward 0.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // It ticks each second, but onTick does nothing; only onFinish acts.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared before stopMedia, so getCountDownTimer already returns null while the
                // stop listener runs.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
