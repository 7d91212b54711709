/*
 * On each phone-state broadcast, stops the stream through stopMedia while the user has it on.
 */
package com.calteto.mf14095a0e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops the stream when a call rings or is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        // An idle state, or no state extra at all, leaves playback alone.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getIsMusicPlaying())
            config.stopMedia();
    }
}
