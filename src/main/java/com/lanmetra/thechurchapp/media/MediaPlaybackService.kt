/*
 * Runs the foreground service that keeps audio playing and shows its media notification. The
 * service registers as a MediaPlayerManager listener in onStartCommand. It reacts to Prepared by
 * refreshing the notification and to Error by stopping itself, and ignores the other player
 * events. refreshPlayback caches the current item's texts, rebuildNotification assembles a fresh
 * builder with three media-button actions, and updateForeground posts the notification and
 * promotes or demotes the service depending on whether the player is playing. A repeating timer
 * runs a progress task while an item is loaded, and stop, task removal and destroy all tear down
 * both the timer and the notification.
 */
package com.lanmetra.thechurchapp.media

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem
import com.lanmetra.thechurchapp.seattlemediacompany.R
import com.lanmetra.util.ColorUtil
import com.lanmetra.util.IntentUtils
import com.lanmetra.util.Logger
import com.lanmetra.util.PlayerState
import java.util.Timer

class MediaPlaybackService() : BaseMediaBrowserService(), MediaPlayerManager.PlayerListener {
    private var notificationManager: NotificationManager? = null
    private var notificationBuilder: NotificationCompat.Builder? = null
    /**
     * Set only by refreshPlayback(true) and cleared when foreground is dropped; while it is false,
     * updateForeground(true) posts nothing.
     */
    private var metadataLoaded: Boolean = false
    private var primaryText: String? = null
    private var secondaryText: String? = null
    private var tertiaryText: String? = null
    /**
     * Drawable for the middle action: refreshPlayback resets it to the pause icon and
     * setPlayPauseIcon replaces it.
     */
    private var playPauseIcon: Int = 0

    private val binder: IBinder = LocalBinder()

    private var progressTimer: Timer? = null

    inner class LocalBinder : Binder() {
        val serviceRef: MediaPlaybackService = this@MediaPlaybackService
    }

    companion object {
        private val SERVICE_ID = R.string.audio_service_started
        private val CHANNEL_ID_MEDIA_PLAYBACK = "sapMediaPlayer"
        /**
         * Period of the progress task in milliseconds: one run every 5 seconds, the first without
         * delay.
         */
        private val PROGRESS_UPDATE_INTERVAL: Int = 5000
    }

    override fun getBinder(): IBinder {
        return binder
    }

    override fun onPlayerStateChanged(state: PlayerState) {
        if (state == PlayerState.Prepared) {
            refreshPlayback(!hj.c.w())
        } else if (state == PlayerState.Error) {
            // On error the notification is removed and the timer cancelled before the service
            // stops itself.
            stopPlayback()
            this.stopSelf()
        }
    }

    override fun onPositionChanged(item: PlaylistItem, position: Int, duration: Int) {}

    override fun onBufferedChanged(buffered: Int) {}

    override fun onSeekComplete(instance: MediaPlayerManager) {}

    override fun onLocalAudioItemDeleted(
        item: PlaylistItem,
        instance: MediaPlayerManager
    ) {
    }

    override fun onScan(instance: MediaPlayerManager) {}

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The timer starts before any item is known; the first refreshPlayback that finds no
        // current item cancels it again.
        startProgressTimer()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.log("MediaPlaybackService", "onStart")

        MediaPlayerManager.addListener(this)
        refreshPlayback(true)

        // Don't let it die
        return Service.START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent) {
        super.onTaskRemoved(rootIntent)

        Logger.log("MediaPlaybackService", "onTaskRemoved")
        // When the app's task is removed the player is shut down, and stopForeground(true) then
        // removes the notification along with foreground status.
        MediaPlayerManager.shutdown()
        MediaPlayerManager.removeListener(this)

        stopPlayback()
        this.stopForeground(true)
    }

    override fun onDestroy() {
        super.onDestroy()

        Logger.log("MediaPlaybackService", "onDestroy")

        MediaPlayerManager.shutdown()
        MediaPlayerManager.removeListener(this)

        // updateForeground(false) cancels the notification and clears metadataLoaded, so a later
        // refresh has to reload the texts before anything is posted.
        updateForeground(false)
        stopProgressTimer()
    }

    fun stopPlayback() {
        Logger.log("MediaPlaybackService", "onStop")
        updateForeground(false)
        stopProgressTimer()
    }

    private fun refreshPlayback(updateForeground: Boolean) {
        val instance = MediaPlayerManager.getInstance()
        val item = instance.getCurrentItem()

        // With no current item only the timer stops; foreground state and the notification are
        // left as they are.
        if (item == null) {
            stopProgressTimer()
            return
        }
        startProgressTimer()

        if (updateForeground) {
            val textArray = item.getTextArray()
            metadataLoaded = true
            // Only the first three entries are used: a two-entry array leaves tertiaryText null,
            // and a null array leaves all three null.
            primaryText = if (textArray != null && textArray.size > 0) textArray[0] else null
            secondaryText = if (textArray != null && textArray.size > 1) textArray[1] else null
            tertiaryText = if (textArray != null && textArray.size > 2) textArray[2] else null
            playPauseIcon = R.drawable.button_notification_pause

            createNotificationBuilder()
            rebuildNotification()
        }

        // Called with false, this removes the notification, so refreshPlayback(false) clears it
        // even when an item is loaded.
        updateForeground(updateForeground)
    }

    private fun startProgressTimer() {
        // A second start while a timer exists is ignored, so this class runs at most one progress
        // timer at a time.
        if (progressTimer != null) return
        progressTimer = Timer()
        progressTimer?.scheduleAtFixedRate(
            ProgressTimerTask(),
            0L,
            PROGRESS_UPDATE_INTERVAL.toLong()
        )
    }

    private fun stopProgressTimer() {
        // A cancelled Timer cannot be scheduled again, so the next start makes a new one.
        progressTimer?.cancel()
        progressTimer = null
    }

    private fun createNotificationBuilder() {
        // An existing builder is reused as it is. rebuildNotification nulls the field first to
        // force a new one, because NotificationCompat.Builder appends actions again on every
        // addAction call.
        if (notificationBuilder != null) {
            return
        }

        IntentUtils.prepare()
        val applicationContext = TheChurchApp.getAppContext()
        val notificationManager =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel is created once, on API 26 and later, and only when it is missing; low
        // importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(
                CHANNEL_ID_MEDIA_PLAYBACK
            ) == null
        ) {
            val channel = NotificationChannel(
                CHANNEL_ID_MEDIA_PLAYBACK, "Media Player", NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
        }
        var flags = 0
        // From API 31 a PendingIntent must declare its mutability, so the content intent is made
        // immutable; below that no flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE
        }
        val playlistIntent = PlaylistHandler.createHandlerForLoadedPlaylist().getIntent(this)
        notificationBuilder =
            NotificationCompat.Builder(TheChurchApp.getAppContext(), CHANNEL_ID_MEDIA_PLAYBACK)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setContentIntent(
                    PendingIntent.getActivity(
                        this, 0, playlistIntent, flags
                    )
                ).setSmallIcon(R.drawable.icon_notification).setShowWhen(false).setOngoing(true)
        if (notificationBuilder != null) {
            // Compact view shows actions 0 to 2, which are the three actions rebuildNotification
            // adds, in order: rewind icon, play or pause, fast-forward icon.
            val mediaStyle: MediaStyle = MediaStyle().setMediaSession(
                MediaPlayerManager.getInstance().getSessionToken()
            ).setShowActionsInCompactView(0, 1, 2)
            notificationBuilder?.setStyle(mediaStyle)
        }
    }

    private fun buildMediaButtonIntent(
        intent: Intent, keyCode: Int, requestCode: Int
    ): PendingIntent {
        intent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        // Distinct request codes keep the four broadcasts apart. Their intents differ only in
        // extras, which PendingIntent matching ignores, so with a single code FLAG_UPDATE_CURRENT
        // would make every action send the last key code.
        return PendingIntent.getBroadcast(TheChurchApp.getAppContext(), requestCode, intent, flags)
    }

    private fun rebuildNotification() {
        notificationBuilder = null

        createNotificationBuilder()

        if (notificationBuilder != null) {
            notificationBuilder?.setTicker(primaryText)
            // The notification can be dismissed only while paused; dismissing it fires the delete
            // intent, which sends a stop key event.
            notificationBuilder?.setOngoing(MediaPlayerManager.getInstance().isPlaying())
            notificationBuilder?.setContentTitle(primaryText)
            notificationBuilder?.setContentText(secondaryText)
            notificationBuilder?.setSubText(tertiaryText)
            notificationBuilder?.setLargeIcon(MediaPlayerManager.getInstance().artwork)

            val context = TheChurchApp.getAppContext()
            val mediaReceiver = ComponentName(context, MediaIntentReceiver::class.java)
            // One Intent object serves all four actions, and each buildMediaButtonIntent call
            // replaces its key event extra.
            val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON)
            mediaButtonIntent.component = mediaReceiver

            notificationBuilder?.setDeleteIntent(buildMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_STOP, 4))
            notificationBuilder?.addAction(
                R.drawable.button_notification_rewind_15, null,
                buildMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_PREVIOUS, 1)
            )
            notificationBuilder?.addAction(
                playPauseIcon, null,
                buildMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 2)
            )
            notificationBuilder?.addAction(
                R.drawable.button_notification_fastforward_15, null,
                buildMediaButtonIntent(mediaButtonIntent, KeyEvent.KEYCODE_MEDIA_NEXT, 3)
            )

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Tint the notification with the player's color on older devices
                val accentColorString = MediaPlayerManager.getInstance().getAccentColor()

                var accentColor = 0
                if (accentColorString != null) {
                    accentColor = ColorUtil.parseColor(accentColorString)
                }

                // 0 means no accent color was parsed. The tint is used only when it contrasts with
                // white.
                if (accentColor != 0 && ColorUtil.hasContrast(accentColor, Color.WHITE)) {
                    notificationBuilder?.setColor(accentColor)
                    notificationBuilder?.setColorized(true)
                }
            }
        }
    }

    /**
     * Changing the icon rebuilds the notification and reposts it through refreshNotification.
     */
    fun setPlayPauseIcon(iconResource: Int) {
        this.playPauseIcon = iconResource
        refreshNotification()
    }

    fun refreshNotification() {
        rebuildNotification()

        updateForeground(!hj.c.w())
    }

    /**
     * Posting is skipped until a builder, a notification manager and loaded metadata all exist.
     * While playing, the service keeps foreground status. When paused, stopForeground(false) drops
     * foreground status but leaves the notification visible. With false, the notification is also
     * cancelled. Any exception from these calls is logged and swallowed.
     */
    fun updateForeground(foreground: Boolean) {
        try {
            if (foreground) {
                if (notificationBuilder == null || notificationManager == null || !metadataLoaded) {
                    return
                }
                val notification = notificationBuilder?.build()
                notificationManager?.notify(SERVICE_ID, notification)

                if (MediaPlayerManager.getInstance().isPlaying()) {
                    this.startForeground(SERVICE_ID, notification)
                    return
                } else {
                    this.stopForeground(false)
                }
            } else {
                this.stopForeground(false)
                notificationManager?.cancel(SERVICE_ID)
                metadataLoaded = false
            }
        } catch (e: Exception) {
            Log.d("MediaPlaybackService error", e.message ?: "")
        }
    }
}
