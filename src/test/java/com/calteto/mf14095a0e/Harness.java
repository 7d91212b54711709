/*
 * Sets up each test's host around a fresh ConfigSingleton. It registers the stream with the shadow
 * MediaPlayer and records each player made. It starts the stub API and records every local
 * broadcast. Tests launch activities through launch, which then delivers the queued service
 * intents with runServices. idle moves the fake clock and drains every looper, and waitFor polls
 * with real time for work on other threads. tearDownHost stops the stub and releases any player.
 */
package com.calteto.mf14095a0e;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import stubs.StationApi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the host's part for the tests: the stream behind Robolectric's MediaPlayer, the stub station
 * API on the settings' port, and the delivery of the intents that the app sends to PlayerService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    /**
     * It must equal the stream_url setting, since the shadow player only prepares data sources
     * registered for it.
     */
    static final DataSource STREAM = DataSource.toDataSource("http://localhost:8014/stream");

    Application app;
    StationApi api;
    PlayerService service;
    ShadowMediaPlayer player;
    /**
     * Counts players created, so a test can tell that a reconnect built a new one.
     */
    int playersMade;
    /**
     * Actions of every local broadcast, in the order they were sent.
     */
    List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        // Each test starts with no player, flag or listener left by the one before.
        ConfigSingleton.resetInstance();
        app = RuntimeEnvironment.getApplication();
        startApi();
        // A duration of 3600000 ms and a preparation delay of 500 ms, so prepareAsync completes
        // once the clock has moved 500 ms; idle(1000) covers it.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(3600000, 500));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                // Always the newest shadow, the one the latest preparePlayer made.
                player = shadow;
                playersMade++;
            }
        });
        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    void startApi() throws Exception {
        api = new StationApi(8014);
    }

    @After
    public void tearDownHost() {
        if (api != null)
            api.stop();
        // Releases any player so a prepared or playing one cannot run into the next test.
        ConfigSingleton.getInstance().forceStop();
    }

    MainActivity launch(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        runServices();
        return activity;
    }

    // Starts the app as the launcher does, through the manifest's launcher intent.
    MainActivity launchFromLauncher() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    MainActivity launchPlaying() {
        MainActivity activity = launchFromLauncher();
        send(PlayerService.INTENT_PLAY);
        idle(1000);
        return activity;
    }

    // Delivers each intent started for PlayerService, creating and destroying the service as the system would.
    void runServices() {
        Intent intent;
        // Intents are taken in the order sent, and the loop also picks up intents queued while
        // earlier ones were handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service that stopped itself is replaced by a new one, as the system would create
            // it for the next start.
            if (service == null || shadowOf(service).isStoppedBySelf())
                service = Robolectric.buildService(PlayerService.class).create().get();
            service.onStartCommand(intent, 0, 1);
            if (shadowOf(service).isStoppedBySelf())
                service.onDestroy();
        }
        ShadowLooper.idleMainLooper();
        // The clock waits until the updater thread has scheduled its first poll.
        final Thread updater = service == null ? null : ReflectionHelpers.<Thread>getField(service, "thread");
        // The updater counts as ready once its looper's queue holds a message, read through the
        // queue's mMessages field. With no service, or a thread that has ended, the wait passes at
        // once.
        waitFor(() -> updater == null || !updater.isAlive() || ShadowLooper.getAllLoopers().stream().anyMatch(
                looper -> looper.getThread() == updater && ReflectionHelpers.getField(looper.getQueue(), "mMessages") != null));
    }

    void send(String action) {
        app.startService(new Intent(app, PlayerService.class).setAction(action));
        runServices();
    }

    // Advances the clock a second at a time and lets every looper, the app's own threads' too, catch up.
    void idle(long millis) {
        // The time is rounded up to whole seconds: 1500 runs two steps, moving the clock 2 s.
        for (long done = 0; done < millis; done += 1000) {
            // The main looper goes first, then each other looper, then main again for whatever
            // they posted.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            for (final Looper looper : ShadowLooper.getAllLoopers()) {
                try {
                    if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                        shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // Only a looper that has just quit on its own thread may refuse; its thread then ends.
                    waitFor(() -> !looper.getThread().isAlive());
                    if (looper.getThread().isAlive())
                        throw e;
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    void waitFor(BooleanSupplier condition) {
        // At most 500 polls 10 ms apart, about 5 s. The method then returns without failing, and
        // the caller's own asserts report the timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            LockSupport.parkNanos(10000000);
            ShadowLooper.idleMainLooper();
        }
    }

    Notification notification() {
        // 1337 is the notification id every test reads.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    String notificationState() {
        Notification notification = notification();
        // For example "Play Stopped" or "Pause Now Playing": action 1's title, then the
        // notification's info text.
        return notification.actions[1].title + " " + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
    }

    void onAir(String title) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8014/NowPlaying").openConnection();
        // Writing a body makes HttpURLConnection send a POST, which sets the stub's current track
        // to the given title.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(title.getBytes("UTF-8"));
        }
        // Reading the response waits for the stub's answer, so the title is set before onAir
        // returns.
        connection.getInputStream().close();
    }
}
