package com.calteto.mf14095a0e;

import android.os.Handler;
import android.os.Looper;

/**
 * Tries to reconnect every 5 s on its own Looper. It stops retrying once the player is playing.
 * After five failed attempts (about 30 s) it stops and forces media to stop. Either way its Looper
 * quits and the thread ends.
 */
public class ReconnectThread extends Thread {
    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    public void run() {
        Looper.prepare();

        // A one-element array lets the anonymous runnable increment the counter.
        final int[] timesTried = {0};

        final Handler h = new Handler();

        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(config.getMediaPlayerPlaying())
                    currentThread().interrupt();
                if(!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    currentThread().interrupt();
                }

                if(!isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    h.postDelayed(this, 5000);
                } else
                    Looper.myLooper().quit();
            }
        }, 5000);
        Looper.loop();
    }
}
