/*
 * Connects the app's media player to dl.c: the overrides return the session owned by
 * MediaPlayerManager, a session callback, error reporting and the payload for a headless
 * JavaScript task named AndroidMediaBrowser. Transport commands from the session reach
 * MediaSessionCallback, which forwards them to the MediaPlayerManager singleton. Media-id and
 * search requests are packed into maps and handed to the service's B. Between onCreate and
 * onDestroy the service listens on the local broadcast bus for active app key changes.
 */
package com.lanmetra.thechurchapp.media

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.api.ApiConfig
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.ServiceLocator
import com.lanmetra.util.UriUtils
import java.lang.ref.WeakReference

abstract class BaseMediaBrowserService : dl.c() {

    /**
     * Returns the session held by MediaPlayerManager's session manager, so the player and this
     * service share one session instead of each making its own.
     */
    override fun F(): MediaSessionCompat {
        return MediaPlayerManager.getInstance().getMediaSessionManager().mediaSession
    }

    /**
     * The callback holds the service only weakly, so it never keeps the service alive; once the
     * service is collected, every hand-off to B is skipped.
     */
    override fun C(service: WeakReference<dl.c>): MediaSessionCompat.Callback {
        return MediaSessionCallback(service)
    }

    /**
     * The arguments reach setErrorState in reverse order: the message first, then the index.
     */
    override fun L(index: Int, value: String?) {
        MediaPlayerManager.getInstance().getMediaSessionManager().setErrorState(value, index)
    }

    override fun x(intent: Intent?, params: WritableMap): HeadlessJsTaskConfig {
        // Picks the app key in three steps: it starts with the current instance's key, switches to
        // ApiConfig's key when the current instance is the root one, and falls back to CHURCH if
        // the key is still empty. For example, a root instance whose ApiConfig key is empty sends
        // CHURCH.
        var appKey = ApplicationInstance.getCurrentInstance().appKey

        if (ApplicationInstance.getCurrentInstance() == ApplicationInstance.getRootInstance()) {
            appKey = ApiConfig.getAppKey()
        }

        if (!UriUtils.isNotEmpty(appKey)) appKey = "CHURCH"
        params.putString("appKey", appKey)
        params.putString("rootAppKey", ApplicationInstance.getRootInstance().appKey)

        val config = ServiceLocator.getInstance().getComponent()
        val authManager = config.getAuthManager()
        // The provider is looked up by a fixed id; when none is found, tokenUrl and accessToken
        // are put as null.
        val auth = authManager.getAuthProvider("19bc7532-7e56-440c-bd2e-171026dd5195")
        params.putString("tokenUrl", auth?.tokenUrl)
        params.putString("accessToken", auth?.getAccessToken())
        params.putString(
            "sapToken",
            ApplicationInstance.getCurrentInstance().getAppUser().getSapToken()
        )

        // The task runs with a timeout of 0 and is allowed while the app is in the foreground.
        return HeadlessJsTaskConfig("AndroidMediaBrowser", params, 0L, true)
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver registered here is removed in onDestroy, and that needs the same instance,
        // which is why it lives in a field.
        registerAppKeyReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterAppKeyReceiver()

        MediaPlayerManager.onServiceDestroyed()
    }

    open fun registerAppKeyReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).registerReceiver(
            activeAppKeyReceiver, IntentFilter("ActiveAppKeyChanged")
        )
    }

    open fun unregisterAppKeyReceiver() {
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext())
            .unregisterReceiver(activeAppKeyReceiver)
    }

    private val activeAppKeyReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleAppKeyChange(intent)
        }
    }

    private fun handleAppKeyChange(intent: Intent) {
        // K() runs whenever the previous key differs from the root instance's key. A missing extra
        // gives null, which also triggers K() unless the root key is null too.
        val prevAppKey = intent.getStringExtra("prevAppKey")

        if (prevAppKey != ApplicationInstance.getRootInstance().appKey) {
            K()
        }
    }

    protected abstract fun getBinder(): IBinder

    override fun onBind(intent: Intent): IBinder? {
        // Media browser clients bind with an action, local clients without one
        if (intent.action != null) {
            return super.onBind(intent)
        }

        return getBinder()
    }

    class MediaSessionCallback(private val service: WeakReference<dl.c>) : MediaSessionCompat.Callback() {
        override fun onPlay() {
            super.onPlay()

            // Play toggles only while paused, so a repeated play command doesn't pause playback.
            if (MediaPlayerManager.getInstance().isPaused()) {
                MediaPlayerManager.getInstance().togglePlayPause()
            }
        }

        override fun onPause() {
            super.onPause()

            // Pause toggles only while playing, so a pause command while paused doesn't resume.
            if (MediaPlayerManager.getInstance().isPlaying()) {
                MediaPlayerManager.getInstance().togglePlayPause()
            }
        }

        override fun onStop() {
            super.onStop()

            MediaPlayerManager.getInstance().stop()
        }

        override fun onFastForward() {
            super.onFastForward()

            MediaPlayerManager.getInstance().fastForward()
        }

        override fun onRewind() {
            super.onRewind()

            MediaPlayerManager.getInstance().rewind()
        }

        override fun onSkipToPrevious() {
            super.onSkipToPrevious()

            // At either end of the playlist a skip request is ignored; it does not wrap around.
            if (MediaPlayerManager.getInstance().hasPrevious()) {
                MediaPlayerManager.getInstance().playPrevious()
            }
        }

        override fun onSkipToNext() {
            super.onSkipToNext()

            if (MediaPlayerManager.getInstance().hasNext()) {
                MediaPlayerManager.getInstance().playNext()
            }
        }

        override fun onSeekTo(pos: Long) {
            super.onSeekTo(pos)

            // The Long position is narrowed with toInt, so only positions within Int range pass
            // through unchanged.
            MediaPlayerManager.getInstance().seekTo(pos.toInt())
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
            super.onCustomAction(action, extras)

            if (action == "custom_action_fast_forward") {
                MediaPlayerManager.getInstance().fastForward()
            } else if (action == "custom_action_rewind") {
                MediaPlayerManager.getInstance().rewind()
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPlayFromMediaId(mediaId, extras)

            // No playback starts here; the media id is handed to B with taskType
            // on_play_from_media_id.
            val event = Arguments.createMap()
            event.putString("taskType", "on_play_from_media_id")
            event.putString("mediaId", mediaId)
            service.get()?.B(event)
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            super.onPlayFromSearch(query, extras)

            // A null query, or an empty one while a current or saved playlist exists, resumes the
            // saved playlist. An empty query with no playlist at all goes to B as
            // on_play_from_search, the same as any text query.
            if (query == null || (query.length == 0 && (MediaPlayerManager.getInstance().hasPlaylist() || MediaPlayerManager.getInstance().hasSavedPlaylist()))) {
                val handler = NavigationHandler.CreateHandler("audio", null as Uri?) as PlaylistHandler
                handler.autoPlaySavedPlaylist = true
                handler.loadPlayer()
            } else {
                val event = Arguments.createMap()
                event.putString("taskType", "on_play_from_search")
                event.putString("query", query)
                service.get()?.B(event)
            }
        }

        /**
         * Prepare requests do nothing beyond the base callback.
         */
        override fun onPrepare() {
            super.onPrepare()
        }

        override fun onPrepareFromMediaId(mediaId: String?, extras: Bundle?) {
            super.onPrepareFromMediaId(mediaId, extras)
        }

        override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
            super.onPrepareFromSearch(query, extras)
        }
    }
}
