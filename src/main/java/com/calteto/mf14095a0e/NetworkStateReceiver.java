/*
 * On each connectivity broadcast, reads the active network and stops the stream through stopMedia,
 * so the stop listener is told, when no network is connected.
 */
package com.calteto.mf14095a0e;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stops the stream when the connection is lost.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        // The isPlaying flag gates this, so a stream that is still buffering or was cut is stopped
        // too.
        if ((network == null || !network.isConnected()) && config.getIsMusicPlaying())
            config.stopMedia();
    }
}
