/*
 * Receives media button broadcasts and maps each press onto the shared player; play/pause toggles
 * and stop stops.
 */
package com.lanmetra.thechurchapp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Turns the notification's media key events into player actions, as its icons show: previous
 * rewinds and next fast-forwards 15 seconds.
 */
public class MediaIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only the key-down half of a press acts, so each press seeks or toggles once; other
        // intent actions and intents without a key event are ignored.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) || event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // Other key codes, including separate play and pause keys, do nothing.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                player.rewind();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                player.fastForward();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                player.togglePlayPause();
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                player.stop();
                break;
        }
    }
}
