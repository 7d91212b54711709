/*
 * Checks that a track put on air reaches the player notification and MainActivity's labels while
 * playing, that a player that was never started shows the logo and no title, and that
 * APIManager.getDataFromServer gives data for NowPlaying but null for logo.png, for an unknown
 * name, or once the API server is stopped.
 */
package com.calteto.mf14095a0e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import org.junit.Test;

public class NowPlayingTest extends Harness {

    @Test
    public void pollPutsTrackInNotificationAndOnScreen() throws Exception {
        onAir("Some Artist - Some Title");
        MainActivity activity = launchPlaying();
        idle(6000);
        // An "Artist - Title" string is split at the dash, with the part after it as the title and
        // the part before it as the artist.
        assertEquals("Some Title", text(Notification.EXTRA_TITLE));
        assertEquals("Some Artist", text(Notification.EXTRA_TEXT));
        // The large icon's width tells the track artwork (40 px) apart from the station logo (24
        // px in the next test).
        assertEquals(40, notification().getLargeIcon().getBitmap().getWidth());
        assertEquals(PlayerService.BROADCAST_UPDATE, broadcasts.get(broadcasts.size() - 1));
        assertEquals("Some Title", activity.titleText.getText().toString());
        assertEquals("Some Artist", activity.artistText.getText().toString());

        onAir("Station Jingle");
        idle(5000);
        assertEquals("Station Jingle", text(Notification.EXTRA_TITLE));
        // A title with no " - " is used whole as the title and leaves no artist, which text()
        // turns into "".
        assertEquals("", text(Notification.EXTRA_TEXT));
    }

    @Test
    public void stoppedPlayerShowsTheLogo() throws Exception {
        onAir("Some Artist - Some Title");
        launchFromLauncher();
        idle(6000);
        assertEquals("", text(Notification.EXTRA_TITLE));
        assertEquals(24, notification().getLargeIcon().getBitmap().getWidth());
    }

    @Test
    public void apiAnswersNullOnFailure() {
        ConfigSingleton.getInstance().setParentContext(app);
        assertNotNull(APIManager.getDataFromServer("NowPlaying"));
        assertNull(APIManager.getDataFromServer("logo.png"));
        assertNull(APIManager.getDataFromServer("Unknown"));
        api.stop();
        assertNull(APIManager.getDataFromServer("NowPlaying"));
    }

    private String text(String key) {
        CharSequence text = notification().extras.getCharSequence(key);
        return text == null ? "" : text.toString();
    }
}
