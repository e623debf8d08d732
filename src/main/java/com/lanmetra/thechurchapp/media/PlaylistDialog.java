/*
 * Builds a single-choice dialog over the shared player's playlist. The adapter holds titles in
 * playlist order, so a tapped row's index is the playlist index passed to play. refresh rebuilds
 * the titles and re-checks the current position, and release drops the dialog so that show and
 * dismiss then do nothing.
 */
package com.lanmetra.thechurchapp.media;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.seattlemediacompany.R;

/**
 * Lists the playlist with the current item checked; a tap plays that item.
 */
public class PlaylistDialog {

    private final ArrayAdapter<String> adapter;
    private AlertDialog dialog;

    public PlaylistDialog(Context context) {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);
        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.playlist)
                .setSingleChoiceItems(adapter, MediaPlayerManager.getInstance().getPlaylistPosition(), (d, which) -> {
                    MediaPlayerManager.getInstance().autoPlay = true;
                    MediaPlayerManager.getInstance().play(which);
                    d.dismiss();
                })
                .create();
        refresh();
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
            refresh();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void refresh() {
        MediaPlayerManager player = MediaPlayerManager.getInstance();
        // Cleared first so repeated refreshes do not duplicate rows; with no playlist the list
        // ends empty.
        adapter.clear();
        if (player.hasPlaylist()) {
            for (PlaylistItem item : player.getPlaylist()) {
                adapter.add(item.title);
            }
        }
        ListView list = dialog != null ? dialog.getListView() : null;
        if (list != null) {
            list.setItemChecked(player.getPlaylistPosition(), true);
        }
    }

    public void release() {
        dismiss();
        dialog = null;
    }
}
