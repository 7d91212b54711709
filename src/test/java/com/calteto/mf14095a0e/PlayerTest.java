/*
 * Drives PlayerService and MainActivity through play, pause, quit, a cut stream, a player error,
 * the sleep timer and task removal, with Robolectric's ShadowMediaPlayer as the player. Each test
 * starts MainActivity either stopped (launchFromLauncher) or playing (launchPlaying), acts through
 * clicks, sent intents or shadow listener calls, and lets time pass with idle. It then checks the
 * notification, the broadcast list, playersMade, the shared ConfigSingleton and the activity's
 * widgets.
 */
package com.calteto.mf14095a0e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

public class PlayerTest extends Harness {

    @Test
    public void playShowsBufferingThenPlays() throws Exception {
        MainActivity activity = launchFromLauncher();
        activity.playBtn.performClick();
        runServices();
        // The expected strings read as the notification's action label followed by the status, so
        // "Play Buffering..." means the play action is still offered while the stream prepares.
        assertEquals("Play Buffering...", notificationState());
        assertEquals("Buffering...", activity.statusText.getText().toString());

        idle(1000);
        assertTrue(player.isReallyPlaying());
        assertEquals("Pause Now Playing", notificationState());
        assertEquals(Arrays.asList(PlayerService.BROADCAST_AUDIO_BUFFERING, PlayerService.BROADCAST_AUDIO_PLAY), broadcasts);
        assertEquals("Pause", activity.playBtn.getText().toString());
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mSession");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getController().getPlaybackState().getState());
    }

    @Test
    public void pauseStopsPlayback() {
        MainActivity activity = launchPlaying();
        activity.playBtn.performClick();
        runServices();
        // Pause releases the player (State.END) rather than pausing it, and is reported with a
        // stop broadcast.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertEquals("Play Stopped", notificationState());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
        assertEquals("Play", activity.playBtn.getText().toString());
    }

    @Test
    public void pauseWhileBufferingNeverStartsPlayback() {
        launchFromLauncher();
        send(PlayerService.INTENT_PLAY);
        send(PlayerService.INTENT_PAUSE);
        // One second is enough to start playing in playShowsBufferingThenPlays, so after two
        // seconds here a still-silent player shows that the pause sent mid-buffering cancelled the
        // pending start.
        idle(2000);
        assertFalse(player.isReallyPlaying());
        assertEquals("Play Stopped", notificationState());
    }

    @Test
    public void quitRemovesNotificationAndStopsService() throws Exception {
        launchPlaying();
        Thread updater = ReflectionHelpers.getField(service, "thread");
        send(PlayerService.INTENT_QUIT);
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Ten more seconds check that nothing re-posts the notification or keeps a receiver
        // registered after quit. The join waits at most a second, so a stuck thread fails the
        // assertion instead of hanging the test.
        idle(10000);
        assertNull(notification());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        updater.join(1000);
        assertFalse(updater.isAlive());
    }

    @Test
    public void cutStreamReconnectsAndStopsRetryingOncePlaying() throws Exception {
        MainActivity activity = launchPlaying();
        player.invokeCompletionListener();
        idle(1000);
        assertEquals("Buffering...", activity.statusText.getText().toString());
        idle(20000);
        // Two players: the first one plus one reconnect, after which no ReconnectThread is left
        // running.
        assertEquals(2, playersMade);
        assertTrue(player.isReallyPlaying());
        assertEquals("Pause Now Playing", notificationState());
        assertFalse(reconnecting());
    }

    // Waits a second for this test's ReconnectThreads to end; true if one still runs.
    private boolean reconnecting() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads holding the current ConfigSingleton count. Threads from earlier tests
            // hold an older instance, since taskRemovedTearsEverythingDown shows that the
            // singleton gets replaced.
            if (thread instanceof ReconnectThread && ReflectionHelpers.getField(thread, "config") == ConfigSingleton.getInstance()) {
                thread.join(1000);
                if (thread.isAlive())
                    return true;
            }
        }
        return false;
    }

    @Test
    public void pauseDuringReconnectStaysStopped() {
        launchPlaying();
        player.invokeCompletionListener();
        send(PlayerService.INTENT_PAUSE);
        idle(40000);
        // There is still one player after 40 seconds, so the pause sent during the reconnect kept
        // any new player from being made.
        assertEquals(1, playersMade);
        assertEquals("Play Stopped", notificationState());
    }

    @Test
    public void fiveFailedReconnectsLeaveThePlayerStopped() throws Exception {
        launchPlaying();
        // From here on, setting STREAM as a player's data source throws this IOException, so each
        // reconnect fails.
        ShadowMediaPlayer.addException(STREAM, new IOException("stream down"));
        player.invokeCompletionListener();
        idle(40000);
        // Six players: the original plus five failed reconnect attempts, after which the service
        // gives up and broadcasts a stop.
        assertEquals(6, playersMade);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertEquals("Play Stopped", notificationState());
        assertEquals(PlayerService.BROADCAST_AUDIO_STOP, broadcasts.get(broadcasts.size() - 1));
        assertFalse(reconnecting());
    }

    @Test
    public void connectionErrorResetsNotificationAndDropsForeground() {
        launchPlaying();
        player.invokeErrorListener(1, -1004);
        assertEquals("Play Stopped", notificationState());
        // After the error the service leaves the foreground but keeps its notification, which now
        // shows Play Stopped.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItRunsOut() {
        MainActivity activity = playWithOneMinuteSleepTimer();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("Sleep Timer Set", title.getText().toString());

        idle(30000);
        assertTrue(player.isReallyPlaying());
        // This is the first screen's countdown view, kept so the test can check below that it
        // stops updating once another screen replaces it.
        TextView firstCountdown = activity.findViewById(R.id.sleepTimerView);
        // Leaving for the player screen and coming back through sleepBtn shows a new timer screen,
        // whose button reads Stop while the timer runs.
        activity.findViewById(R.id.playerBtn).performClick();
        activity.findViewById(R.id.sleepBtn).performClick();
        idle(1000);
        String leftShown = firstCountdown.getText().toString();
        assertEquals("Stop", ((Button) activity.findViewById(R.id.sleepTimerBtn)).getText().toString());
        // 31 of the 60 seconds have passed (30000 + 1000 ms), so 29 remain and the countdown reads
        // 00:00:29.
        assertTrue(((TextView) activity.findViewById(R.id.sleepTimerView)).getText().toString().startsWith("00:00:2"));

        idle(30000);
        // At 61 seconds the minute has run out, so playback has stopped and the timer is cleared
        // from ConfigSingleton.
        assertFalse(player.isReallyPlaying());
        assertEquals("Play Stopped", notificationState());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(leftShown, firstCountdown.getText().toString());
    }

    @Test
    public void cancelledSleepTimerLeavesPlaybackOn() {
        MainActivity activity = playWithOneMinuteSleepTimer();
        // A second click on the same button cancels the running timer, so 70 seconds later
        // playback is still on.
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        idle(70000);
        assertTrue(player.isReallyPlaying());
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
    }

    private MainActivity playWithOneMinuteSleepTimer() {
        launchPlaying();
        MainActivity activity = launch(new Intent(PlayerService.INTENT_ALARM));
        ((NumberPicker) activity.findViewById(R.id.minutePicker)).setValue(1);
        activity.findViewById(R.id.sleepTimerBtn).performClick();
        return activity;
    }

    @Test
    public void taskRemovedTearsEverythingDown() {
        launchPlaying();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly, this must release the player, remove the notification, unregister the
        // receivers, replace ConfigSingleton and kill the process.
        service.onTaskRemoved(new Intent());
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertNull(notification());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNotSame(config, ConfigSingleton.getInstance());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
