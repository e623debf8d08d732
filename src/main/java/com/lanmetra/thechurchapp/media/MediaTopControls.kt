/*
 * Inflates the media player's top bar and keeps it in step with MediaPlayerManager: titles, a give
 * button, a playlist button with its dialog, a close button and an action menu passed to hj.c.J.
 * The owner calls updateState on player changes, which rebinds titles and the give button around
 * the start of loading and shows the playlist button according to playlist size. The playlist
 * dialog is created on the first playlist click, refreshed while it exists, dismissed on detach
 * and released by release.
 */
package com.lanmetra.thechurchapp.media

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.seattlemediacompany.R
import com.lanmetra.util.PlayerState
import com.lanmetra.util.ViewUtils

/**
 * Top controls of the media player.
 */
class MediaTopControls @JvmOverloads constructor(
    context: Context, attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {

    /**
     * Starts as Idle, so the first updateState, run from init, always binds titles and the give
     * button.
     */
    private var playerState = PlayerState.Idle
    private var playlistDialog: PlaylistDialog? = null

    init {
        commonInit()
    }

    private fun commonInit() {
        ViewUtils.inflate(
            R.layout.media_top_controls, this,
            getContext()
        )

        // In layout preview only the inflated layout is shown; no manager calls are made and no
        // listeners are set.
        if (isInEditMode()) return

        val actionMenuView: ActionMenuView = findViewById(R.id.media_route_action_menu_view)
        hj.c.J(actionMenuView.getMenu(), getContext())

        val playlistButton = findViewById<ImageButton>(R.id.media_playlist_button)
        playlistButton?.setOnClickListener { v: View -> onPlaylistClicked(this, v) }

        val closeButton = findViewById<ImageButton>(R.id.media_close_button)
        closeButton?.setOnClickListener { v: View -> onCloseClicked(v) }

        updateState()
    }

    private fun onPlaylistClicked(controls: MediaTopControls, v: View) {
        controls.showPlaylistDialog()
        // Before this line showPlaylistDialog has either dismissed and refreshed the existing
        // dialog or created a new one.
        controls.playlistDialog?.show()
    }

    private fun onCloseClicked(v: View) {
        // Closing finishes whichever activity is current, which need not be the one hosting this
        // view.
        if (TheChurchApp.getCurrentActivity() != null) TheChurchApp.getCurrentActivity().finish()
    }

    private fun bindGiveButton() {
        val giveButton = findViewById<ImageButton?>(R.id.media_give_button)
        if (giveButton != null) {
            val instance = MediaPlayerManager.getInstance()
            val item = instance.getCurrentItem()
            val mediaItem = item?.getActiveMediaItem()
            // A missing item, media item or give action leaves the handler null, which hides the
            // button; the manager's giveHidden flag also hides it.
            val giveHandler = mediaItem?.giveAction
            giveButton.setOnClickListener { v -> onGiveClicked(giveHandler, v) }
            ViewUtils.setVisible(
                giveButton, (giveHandler != null) && !MediaPlayerManager.getInstance().giveHidden
            )
        }
    }

    private fun onGiveClicked(handler: ActionHandler?, v: View) {
        // A handler that is not a NavigationHandler is passed on as null.
        NavigationHandler.navigate(
            if (handler is NavigationHandler) handler else null,
            TheChurchApp.getAppContext()
        )
    }

    private fun showPlaylistDialog() {
        val playlistButton: ImageButton? =
            findViewById<ImageButton?>(R.id.media_playlist_button)

        // If the layout has no playlist button, no dialog is created.
        if (playlistButton == null) return

        if (playlistDialog != null) {
            playlistDialog?.dismiss()
            playlistDialog?.refresh()
        } else {
            playlistDialog = PlaylistDialog(getContext())
        }
    }

    private fun updateTitles() {
        val instance = MediaPlayerManager.getInstance()
        val item = instance.getCurrentItem()
        var title = item?.title
        var subtitle = item?.getSubtitle()

        // When the manager hides titles, both text views get null.
        if (!MediaPlayerManager.getInstance().showTitles) {
            title = null
            subtitle = null
        }

        ViewUtils.setText(
            findViewById<TextView>(R.id.title),
            title, true
        )
        ViewUtils.setText(
            findViewById<TextView>(R.id.subtitle),
            subtitle, true
        )
    }

    fun release() {
        val playlistButton = findViewById<ImageButton?>(R.id.media_playlist_button)
        if (playlistButton != null) playlistButton.setOnClickListener(null)
        playlistDialog?.release()
        playlistDialog = null

        val giveButton = findViewById<ImageButton?>(R.id.media_give_button)
        if (giveButton != null) giveButton.setOnClickListener(null)
    }

    fun dismissPlaylistDialog() {
        playlistDialog?.dismiss()
    }

    fun updateState() {
        val lastState = playerState
        playerState = MediaPlayerManager.getInstance().state

        // Titles and the give button are rebound only when leaving Idle or entering Preparing. For
        // example, Idle to Playing and Playing to Preparing rebind them, while Playing to Paused
        // does not.
        if (lastState == PlayerState.Idle || playerState == PlayerState.Preparing) {
            bindGiveButton()
            updateTitles()
        }

        // The playlist button shows only for two or more items.
        ViewUtils.setVisible(
            findViewById<View?>(R.id.media_playlist_button),
            MediaPlayerManager.getInstance().getPlaylistSize() > 1
        )

        playlistDialog?.refresh()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (isInEditMode()) return

        // Detaching only dismisses the dialog and keeps it for reuse; release is what frees it.
        playlistDialog?.dismiss()
    }
}
