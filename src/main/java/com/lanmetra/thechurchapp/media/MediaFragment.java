/*
 * Shows the player screen and keeps it in step with the shared player. initializeContent registers
 * the fragment as a listener and draws the top controls once. Each state change then switches
 * between the loading and content views by the player's loading flag and redraws the controls,
 * until onDestroyView unregisters and releases them.
 */
package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.PlayerState;

/**
 * The player's screen: its top controls follow the player.
 */
public class MediaFragment extends HandlerFragment implements MediaPlayerManager.PlayerListener {

    public MediaFragment() {
    }

    public MediaFragment(PlaylistHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.media;
    }

    private MediaTopControls getTopControls() {
        return (MediaTopControls) findViewById(R.id.media_top_controls);
    }

    @Override
    public void initializeContent() {
        MediaPlayerManager.addListener(this);
        getTopControls().updateState();
        showContent();
    }

    @Override
    public void onPlayerStateChanged(PlayerState state) {
        // Changes that arrive while the fragment has no view are ignored.
        if (getView() == null) {
            return;
        }
        if (MediaPlayerManager.getInstance().loading) {
            showLoading();
        } else {
            showContent();
        }
        getTopControls().updateState();
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super keeps callbacks from reaching a view that is going away.
        MediaPlayerManager.removeListener(this);
        getTopControls().release();
        super.onDestroyView();
    }
}
