/*
 * Runs the app for a set time outside the asserting tests, reusing Harness but leaving the API to
 * a stub already running. After the launch and any clicks, each second delivers pending service
 * intents, advances every looper one second and sleeps a real second. Every fifth second it prints
 * what the screen and the notification show.
 */
package com.calteto.mf14095a0e;

import android.app.Notification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app with Robolectric as its host; not part of the test run (README). It does the host's
 * part only: MainActivity from the manifest's launcher intent, PlayerService for every intent the app
 * sends it, the stream URL registered with Robolectric's MediaPlayer, the main looper run in real time.
 * The station API is the stub of stubs/, started beforehand. Every 5 s it prints what the screen and
 * the notification show. -Dpress=playBtn,historyBtn,... clicks those views first, -Dseconds=N runs N s.
 */
public class AppLauncher extends Harness {

    /**
     * Empty, so Harness starts no StationApi of its own; api stays null and tearDownHost skips
     * stopping it.
     */
    @Override
    void startApi() {
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = launchFromLauncher();
        for (String name : System.getProperty("press", "").split(",")) {
            // Each name is looked up as a view id in the app's package, then clicked in the given
            // order.
            if (!name.isEmpty())
                activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
        }
        // Without -Dseconds the run lasts 20 steps of about one real second each.
        for (int second = 1; second <= Integer.getInteger("seconds", 20); second++) {
            runServices();
            idle(1000);
            // The real sleep gives the stub and the app's own threads time to work while the clock
            // moves.
            Thread.sleep(1000);
            if (second % 5 == 0) {
                StringBuilder screen = new StringBuilder();
                print(activity.getWindow().getDecorView(), screen);
                Notification notification = notification();
                System.out.println(second + " s  screen: " + screen);
                System.out.println(second + " s  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + notificationState());
            }
        }
    }

    /**
     * Buttons are TextViews, so their labels are printed too. A hidden group is skipped with all
     * its children.
     */
    private void print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            screen.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
