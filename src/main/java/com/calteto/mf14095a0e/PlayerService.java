/*
 * Runs the stream player as a foreground service that keeps one media-style notification and a
 * MediaSessionCompat in step with the playback state held in ConfigSingleton. onCreate builds the
 * shared notification builder, pending intents, channel and session, and onStartCommand dispatches
 * on the intent action. INTENT_START has to come first: it enters the foreground, starts the
 * updater thread and binds the ConfigSingleton listeners that later swap the notification's
 * buttons and broadcast state changes locally. The updater thread polls the "NowPlaying" data
 * every 5 s on its own Looper and loads artwork through an in-memory cache. Teardown goes through
 * onTaskRemoved, which ends the process, or through the quit action and onDestroy.
 */
package com.calteto.mf14095a0e;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {
    /**
     * Obtained in onCreate; onTaskRemoved clears the shared instance through
     * ConfigSingleton.resetInstance before the process is killed.
     */
    private ConfigSingleton configSingleton;

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it; the onStop
     * listener sends it.
     */
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.mf14095a0e.player.broadcast.audio.stop";
    /**
     * Sent by the onPlay listener once ConfigSingleton reports that playback started.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.mf14095a0e.player.broadcast.audio.play";
    /**
     * Sent after each successful now-playing refresh, once the notification already shows the new
     * title.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.mf14095a0e.player.broadcast.update";
    /**
     * Sent both when playback is requested and when the audio cuts out and reconnection begins.
     */
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.mf14095a0e.player.broadcast.audio.buffering";
    public static final String ACTION_MAIN = "com.calteto.mf14095a0e.player.action.main";
    /**
     * Sent back to this service by the notification's middle button while the play or buffering
     * buttons are shown.
     */
    public static final String INTENT_PLAY = "com.calteto.mf14095a0e.player.intent.play";
    /**
     * Sent back to this service by the middle button while the pause buttons are shown.
     */
    public static final String INTENT_PAUSE = "com.calteto.mf14095a0e.player.intent.pause";
    /**
     * Must be the first action delivered, because it sets up the foreground notification, the
     * updater thread and the audio listeners.
     */
    public static final String INTENT_START = "com.calteto.mf14095a0e.player.intent.start";
    /**
     * Sent by the notification's cancel button; onStartCommand stops the media and the service.
     */
    public static final String INTENT_QUIT = "com.calteto.mf14095a0e.player.intent.quit";
    /**
     * Actions set on the MainActivity intents behind the alarm and history buttons.
     */
    public static final String INTENT_ALARM = "com.calteto.mf14095a0e.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.mf14095a0e.player.intent.history";

    private MediaSessionCompat mSession;
    /**
     * Every notify and startForeground call uses this id, so each update replaces the single
     * notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1337;

    /**
     * Built once in onCreate and re-added as the outer buttons each time the action set is
     * rebuilt.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    private NotificationManager notificationManager;
    /**
     * The one builder all notifications come from; the state methods replace its actions and
     * content info, while updateNowPlaying sets title, text and icon, so those last values carry
     * over when the playback state changes.
     */
    private NotificationCompat.Builder builder;

    /**
     * Set by startUpdaterThread; null until INTENT_START arrives, and interrupted by both teardown
     * paths so its loop stops.
     */
    private Thread thread = null;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Keyed by the image URL string, so the logo and repeated artwork are downloaded once.
     */
    private MemoryCache cache = new MemoryCache();

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        if (thread != null) {
            thread.interrupt();
        }

        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }


        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Ending the process also ends any other threads still running, such as a ReconnectThread;
        // nothing after this line is relied on.
        android.os.Process.killProcess(android.os.Process.myPid());

    }

    @Override
    public void onCreate() {

        // Runs once per service instance, before the first onStartCommand, so every field used
        // there is set here.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Initialize broadcast receivers
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // These receivers are registered once per service instance and unregistered in
        // onTaskRemoved or onDestroy.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        configSingleton = ConfigSingleton.getInstance();

        //PendingIntent for clicking the notification (app window)
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK makes
        // the tap open MainActivity in a fresh task.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The main, alarm and history PendingIntents share request code 0 but stay distinct
        // because their intent actions differ.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        //PendingIntent for clicking the X on the notification
        Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that matches this intent instead
        // of keeping the old extras.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //PendingIntent for alarm button
        Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //PendingIntent for history button
        Intent historyIntent = new Intent(this, MainActivity.class);
        historyIntent.setAction(INTENT_HISTORY);
        historyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);


        configSingleton.getIsMusicPlaying();

        // Notification channels exist only from API 26; the id must match the one passed to the
        // builder below, and IMPORTANCE_LOW keeps updates silent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "media_playback_channel",
                    "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // The session token is attached to the MediaStyle below, which links the system media
        // controls to this session's playback state.
        mSession = new MediaSessionCompat(this, "MusicService");// Media Session Compat need this context and a tag
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Starts with empty text and no actions; the state methods add exactly three actions each
        // time, which keeps the compact-view indexes 0, 1 and 2 valid. setOngoing keeps the user
        // from swiping the notification away.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(mainPendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(quitPendingIntent)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    //Get/update play notification
    private synchronized NotificationCompat.Builder getPlayNotification() {
        // The middle button re-sends INTENT_PLAY to this service, which onStartCommand turns into
        // a buffering state and a start request.
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, intent, 0);

        // addAction appends to mActions, so without clearing it each state change would add three
        // more buttons and the compact view would point at the old ones.
        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");
    }

    //Get/update buffering notification
    private synchronized NotificationCompat.Builder getBufferingNotification() {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PLAY);
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();

        // Keeps the play layout so a second press re-sends the play request; only the content info
        // changes, shown in bold through Html.fromHtml.
        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    //Get/update pause notification
    private synchronized NotificationCompat.Builder getPauseNotification() {

        // Same layout as the play state, but the middle button sends INTENT_PAUSE, which
        // onStartCommand turns into stopMedia.
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(INTENT_PAUSE);
        PendingIntent pendingIntent =
                PendingIntent.getService(this, 0, intent, 0);

        builder.mActions.clear();

        return builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent)
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingIntent)
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");
    }

    /**
     * Not synchronized itself; its only caller, updateNowPlaying, holds the lock while it changes
     * the shared builder.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap bmp) {
        return builder.setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(bmp);
    }

    // Synchronized with the state methods, so the updater thread never builds the shared builder
    // while the main thread rebuilds its actions.
    private synchronized void updateNowPlaying(String title, String artist, Bitmap bmp){
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, bmp).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // With START_STICKY the system may restart the service with a null intent; that case and
        // intents without an action do nothing here.
        if(intent != null) {
            if(intent.getAction() != null) {
                // Every action refreshes the context that ConfigSingleton uses before it acts on
                // it.
                configSingleton.setParentContext(getBaseContext());

                if (intent.getAction().equals(INTENT_START)) {
                    startForeground(NOTIFICATION_ID, getPlayNotification().build());
                    startUpdaterThread();
                    bindAudioEvents();
                }

                // The notification switches to buffering right away; the onPlay listener replaces
                // it with the pause layout once ConfigSingleton reports playback.
                if (intent.getAction().equals(INTENT_PLAY)) {
                    PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                    mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING,0,0).build()));

                    configSingleton.startMedia();
                    notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
                }

                // Only the media is stopped here; the notification and session update come from
                // the onStop listener bound in bindAudioEvents.
                if (intent.getAction().equals(INTENT_PAUSE)) {
                    configSingleton.stopMedia();
                }

                // stopSelf leads to onDestroy, which releases the receivers, the updater thread
                // and the session.
                if (intent.getAction().equals(INTENT_QUIT)) {
                    configSingleton.stopMedia();
                    stopForeground(true);
                    stopSelf();
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent as handled above.
        return START_STICKY;
    }

    /**
     * One PlaybackState.Builder is shared by all four callbacks; each call to setState overwrites
     * the state it held before, so no state leaks between them.
     */
    private void bindAudioEvents() {
        //Make necessary changes when audio state has been changed
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) leaves foreground state but keeps the play notification on
                // screen.
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED,0,0).build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING,0,0).build()));
            }
        });

        // A connection error only resets the buttons and leaves foreground state; it sends no
        // broadcast and does not change the session state.
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });

        // When the audio cuts out, the UI is told it is buffering and a ReconnectThread takes over
        // the retries.
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                new ReconnectThread(configSingleton).start();
            }
        });
    }

    //Updater thread to retrieve Now playing Info
    private void startUpdaterThread() {
        // The field is assigned before start, so the runnable's thread.isInterrupted checks refer
        // to this thread. The Handler is created after Looper.prepare, which binds it to this
        // thread's Looper, so each update, including the blocking network calls, runs here rather
        // than on the main thread.
        thread = new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                final Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once the service has interrupted this thread, the loop ends without
                        // another update, so a removed notification stays removed.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        //User is streaming music
                        if (configSingleton.isPlaying) {

                            // A blocking request; a null result skips this pass, and the next one
                            // is still scheduled.
                            JSONObject returnedInfo = APIManager.getDataFromServer("NowPlaying");

                            if (returnedInfo != null) {
                                JSONObject currentTrack = null;
                                try {
                                    currentTrack = returnedInfo.getJSONObject("current_track");
                                    String artist = "";
                                    String title = "";

                                    //If title does not contain artist name
                                    if (!currentTrack.getString("title").contains(" - ")) {
                                        title = currentTrack.getString("title");
                                    } else {
                                        // Examples: "Artist - Song" gives artist "Artist" and
                                        // title "Song"; "A - B - C" gives artist "A" and title
                                        // "B"; " - Song" gives an empty artist; "Song - " splits
                                        // to one part because trailing empty strings are dropped,
                                        // so only the title is set.
                                        String[] artistAndTitle = currentTrack.getString("title").split(" - ");

                                        if (artistAndTitle.length != 0) {
                                            if (artistAndTitle.length == 1)
                                                title = artistAndTitle[0];
                                            else {
                                                artist = artistAndTitle[0];
                                                title = artistAndTitle[1];
                                            }
                                        }
                                    }

                                    // Track artwork is shown only for a live stream with an
                                    // artwork setting other than null or "none"; otherwise the
                                    // logo is shown. A failed download yields a null bitmap, and
                                    // the notification then has no large icon.
                                    if (configSingleton.getLive() && (configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none"))) {
                                        updateNowPlaying(title, artist, getBitmapFromURL(currentTrack.getString("artwork_url_large")));
                                    } else {
                                        updateNowPlaying(title, artist, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    // A missing "current_track", "title" or artwork key skips this
                                    // pass only; the loop below keeps running.
                                    e.printStackTrace();
                                }
                            }
                        } else
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));

                        // Once the service has interrupted this thread, the runnable stops
                        // rescheduling itself and the Looper quits.
                        if (!thread.isInterrupted())
                            h.postDelayed(this, 5000);
                        else
                            Looper.myLooper().quit();
                    }
                    // Loop once every 5 seconds
                }, 5000);
                // Blocks and processes the posted runnable until one of the quit calls ends the
                // Looper, which ends the thread.
                Looper.loop();
            }
        };

        thread.start();
    }

    //Cache handling to save memory
    private Bitmap getBitmapFromURL(String src)
    {
        try {
            // A cache hit returns at once; a miss downloads and decodes the image, then stores it
            // under the same URL.
            Bitmap bitmap = cache.get(src);

            if(cache.get(src) == null)
            {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                cache.put(src, bitmap);
            }

            return bitmap;
        } catch (IOException e) {
            // Any IOException, including a malformed URL, returns null and caches nothing, so the
            // next pass tries the URL again.
            e.printStackTrace();
            return null;
        }
    }

    // Quitting stops the service without onTaskRemoved, so the receivers, the updater thread and the
    // media session are released here.
    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.interrupt();
        }
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        // Releases the session that onCreate created; it is not used after this point.
        mSession.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

}
