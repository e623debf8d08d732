package com.lanmetra.thechurchapp.media;

import android.os.Handler;
import android.os.Looper;

import java.util.TimerTask;

/**
 * Each run reports the current position to the player's listeners and saves it, on the main
 * thread.
 */
public class ProgressTimerTask extends TimerTask {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void run() {
        mainHandler.post(() -> {
            if (MediaPlayerManager.hasInstance()) {
                MediaPlayerManager.getInstance().saveProgress();
            }
        });
    }
}
