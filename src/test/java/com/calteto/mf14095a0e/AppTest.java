/*
 * Checks, through Harness, what a user sees of the service and the screens. The launcher start
 * must bring up the service in the foreground with a stopped notification. The notification's
 * actions and the three buttons must open the matching screen. The history must split titles into
 * artist and title, show cached artwork, and refetch on resume. Its list must change only on the
 * main thread.
 */
package com.calteto.mf14095a0e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class AppTest extends Harness {

    @Test
    public void launcherStartsServiceWithStoppedNotification() {
        MainActivity activity = launchFromLauncher();
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());
        // The notification posted under the tests' id is the same one the service runs in the
        // foreground with.
        assertEquals(notification(), shadowOf(service).getLastForegroundNotification());
        Notification notification = notification();
        // Action 0 opens the alarm screen, action 2 the history, and action 1 is play or pause,
        // read by notificationState.
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals("Song History", notification.actions[2].title);
        assertEquals("Play Stopped", notificationState());
    }

    @Test
    public void notificationAndButtonsOpenTheirScreens() {
        launchFromLauncher();
        Notification notification = notification();
        // A PendingIntent is not fired here; its saved intent is launched instead, and the
        // fragment then in R.id.screen is checked.
        assertTrue(screen(notification.actions[0].actionIntent) instanceof SleepFragment);
        assertTrue(screen(notification.actions[2].actionIntent) instanceof SongHistoryContentFragment);
        MainActivity activity = launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());

        activity.findViewById(R.id.sleepBtn).performClick();
        // showScreen commits asynchronously, so the transaction is run before the screen is read.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.screen) instanceof SleepFragment);
        assertEquals(View.GONE, activity.playerView.getVisibility());
        activity.findViewById(R.id.historyBtn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.screen) instanceof SongHistoryContentFragment);
        activity.findViewById(R.id.playerBtn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentById(R.id.screen));
        assertEquals(View.VISIBLE, activity.playerView.getVisibility());
    }

    private Fragment screen(PendingIntent pendingIntent) {
        return launch(shadowOf(pendingIntent).getSavedIntent()).getSupportFragmentManager().findFragmentById(R.id.screen);
    }

    @Test
    public void historyListsTracksAndRefetchesOnResume() throws Exception {
        // Puts three titles on air in turn. The test then expects two rows, newest first, without
        // "C - Three", the one on air.
        onAir("A - One");
        onAir("Two");
        onAir("C - Three");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(PlayerService.INTENT_HISTORY)).setup();
        final ListView list = controller.get().findViewById(R.id.lvMain);
        // The fragment fetches on its own thread, so the count is polled rather than read once.
        waitFor(() -> list.getCount() == 2);
        // A row made after the image has arrived shows it from the adapter's cache.
        waitFor(() -> artwork(list) != null);
        assertEquals(40, artwork(list).getWidth());
        // "Two" has no " - ", so the whole string is the title and the artist is empty; "A - One"
        // splits into artist "A" and title "One".
        assertEquals("Two", row(list, 0, R.id.title));
        assertEquals("", row(list, 0, R.id.artist));
        assertEquals("One", row(list, 1, R.id.title));
        assertEquals("A", row(list, 1, R.id.artist));

        onAir("D - Four");
        // Pausing and resuming triggers a fresh fetch; "Three" is now history and tops the list.
        controller.pause().resume();
        waitFor(() -> list.getCount() == 3);
        assertEquals("Three", row(list, 0, R.id.title));
        assertEquals("C", row(list, 0, R.id.artist));

        // The list behind the adapter changes on the UI thread only.
        onAir("E - Five");
        // onResume is called directly, starting a fetch without the activity's lifecycle.
        controller.get().getSupportFragmentManager().findFragmentById(R.id.screen).onResume();
        // The fragment's threads are anonymous classes nested in it, so joining them waits for the
        // fetch to finish.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == SongHistoryContentFragment.class)
                thread.join();
        }
        // The fetch is done, yet the adapter still has 3 rows until the main looper runs the
        // update posted to it.
        assertEquals(3, list.getAdapter().getCount());
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getCount());

        // With the stub stopped the fetch fails, and the list must keep its 4 rows.
        api.stop();
        controller.pause().resume();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getCount());
    }

    private Bitmap artwork(ListView list) {
        // A null convertView builds a new row, so the image can only come from the adapter's
        // cache, not from an earlier fetch.
        return ((BitmapDrawable) ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.artwork)).getDrawable()).getBitmap();
    }

    private String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
