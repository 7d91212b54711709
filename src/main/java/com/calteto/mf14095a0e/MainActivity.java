/*
 * Shows the player screen and routes its buttons to PlayerService. Each control becomes an intent
 * passed through startService. Status comes back only as local broadcasts, which set the status
 * text and the play button's label. The label in turn decides whether the button sends play or
 * pause. The launch intent, or a later one, chooses whether the sleep or history fragment covers
 * the player view.
 */
package com.calteto.mf14095a0e;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * The player screen, which also hosts the sleep timer and song history screens. It starts
 * PlayerService and shows what the service broadcasts.
 */
public class MainActivity extends AppCompatActivity {
    View playerView;
    TextView statusText;
    TextView titleText;
    TextView artistText;
    Button playBtn;

    /**
     * Each broadcast sets a status and a matching button label. Buffering shows "Pause" so a press
     * during buffering can stop the stream.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                showState("Playing", "Pause");
            } else if (PlayerService.BROADCAST_AUDIO_STOP.equals(intent.getAction())) {
                showState("Stopped", "Play");
            } else if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                showState("Buffering...", "Pause");
            } else if (PlayerService.BROADCAST_UPDATE.equals(intent.getAction())) {
                // The service has just put the track in its notification; show the same.
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Title and artist are copied from the app's active notifications; with several,
                // the last one listed sets the text.
                for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                    titleText.setText(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
                    artistText.setText(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        playerView = findViewById(R.id.playerView);
        statusText = findViewById(R.id.statusText);
        titleText = findViewById(R.id.titleText);
        artistText = findViewById(R.id.artistText);
        playBtn = findViewById(R.id.playBtn);

        ConfigSingleton config = ConfigSingleton.getInstance();
        // The application context lets the singleton keep its context beyond this activity without
        // holding the activity itself.
        config.setParentContext(getApplicationContext());
        // Restores the playing look when the activity is recreated while the stream runs; other
        // states keep the layout's text until a broadcast arrives.
        if (config.getMediaPlayerPlaying())
            showState("Playing", "Pause");

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label, not the player, picks the intent: "Pause" sends INTENT_PAUSE and any
                // other label sends INTENT_PLAY.
                sendToPlayer("Pause".contentEquals(playBtn.getText()) ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.playerBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(null);
            }
        });
        findViewById(R.id.sleepBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(new SleepFragment());
            }
        });
        findViewById(R.id.historyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showScreen(new SongHistoryContentFragment());
            }
        });

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_UPDATE);
        // Registered in onCreate and removed only in onDestroy, so broadcasts still update the
        // views while the activity is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);

        // INTENT_START goes out on every create, before the first screen is chosen.
        sendToPlayer(PlayerService.INTENT_START);
        openScreen(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent the screen was chosen from.
        setIntent(intent);
        openScreen(intent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        super.onDestroy();
    }

    /**
     * INTENT_ALARM opens the sleep screen and INTENT_HISTORY the song history; any other action,
     * the launcher's among them, shows the player.
     */
    private void openScreen(Intent intent) {
        if (PlayerService.INTENT_ALARM.equals(intent.getAction()))
            showScreen(new SleepFragment());
        else if (PlayerService.INTENT_HISTORY.equals(intent.getAction()))
            showScreen(new SongHistoryContentFragment());
        else
            showScreen(null);
    }

    // Shows the fragment over the player screen, or the player screen alone when it is null.
    private void showScreen(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment current = fragmentManager.findFragmentById(R.id.screen);
        // commit is asynchronous, so the fragment appears on a later main-loop pass.
        if (fragment != null)
            fragmentManager.beginTransaction().replace(R.id.screen, fragment).commit();
        else if (current != null)
            fragmentManager.beginTransaction().remove(current).commit();
        // The player view changes at once, before the committed transaction has run.
        playerView.setVisibility(fragment == null ? View.VISIBLE : View.GONE);
    }

    private void showState(String status, String button) {
        statusText.setText(status);
        playBtn.setText(button);
    }

    private void sendToPlayer(String action) {
        // startService also creates the service when it is not running, so every control works
        // before the service exists.
        startService(new Intent(this, PlayerService.class).setAction(action));
    }
}
