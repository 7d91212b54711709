/*
 * Checks that the two receivers stop a playing stream: one when the network is lost, the other
 * when a call rings or is taken. A harmless broadcast first shows that playback goes on.
 */
package com.calteto.mf14095a0e;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class InterruptionsTest extends Harness {

    @Test
    public void lostConnectionStopsPlayback() {
        launchPlaying();
        // With Robolectric's default network still connected, this broadcast must leave the stream
        // playing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1000);
        assertEquals("Pause Now Playing", notificationState());

        // No active network at all, the first case in NetworkStateReceiver.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(1000);
        assertEquals("Play Stopped", notificationState());
    }

    @Test
    public void ringingOrTakenCallStopsPlayback() {
        launchPlaying();
        callState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("Pause Now Playing", notificationState());
        callState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("Play Stopped", notificationState());

        // Playback is restarted so the off-hook state is tested on a running stream of its own.
        send(PlayerService.INTENT_PLAY);
        idle(1000);
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals("Play Stopped", notificationState());
    }

    private void callState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        idle(1000);
    }
}
