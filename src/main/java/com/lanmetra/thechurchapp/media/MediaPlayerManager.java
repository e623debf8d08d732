/*
 * Holds one shared player for the app. setPlaylist stores and persists a list; play builds a fresh
 * MediaPlayer for one item and prepares it asynchronously, and onPrepared restores the saved
 * position, starts the service and plays if autoPlay is set. Every state change passes through
 * setState, which refreshes the session, tells each listener and updates the notification icon.
 * The listener list is static, so it outlives shutdown and the next instance.
 */
package com.lanmetra.thechurchapp.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistParser;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.PlayerState;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one media player: plays a playlist through android.media.MediaPlayer, keeps the playlist
 * and positions in preferences, mirrors itself in a media session and runs
 * MediaPlaybackService while an item is loaded.
 */
public class MediaPlayerManager {

    /**
     * Only onPlayerStateChanged must be implemented; the other callbacks default to doing nothing.
     */
    public interface PlayerListener {
        void onPlayerStateChanged(PlayerState state);

        default void onPositionChanged(PlaylistItem item, int position, int duration) {
        }

        default void onBufferedChanged(int buffered) {
        }

        default void onSeekComplete(MediaPlayerManager instance) {
        }

        default void onLocalAudioItemDeleted(PlaylistItem item, MediaPlayerManager instance) {
        }

        default void onScan(MediaPlayerManager instance) {
        }
    }

    private static final String TAG = "MediaPlayerManager";
    private static final String SAVED_PLAYLIST = "savedPlaylist";
    private static final String SAVED_PLAYLIST_POSITION = "savedPlaylistPosition";
    private static final String SAVED_REQUESTS_VIDEO = "savedRequestsVideo";
    /**
     * Step of fastForward and rewind in milliseconds; seekTo clamps the result, so rewinding from
     * 10000 asks for -5000 and lands at 0.
     */
    public static final int SEEK_STEP_MSEC = 15000;

    private static MediaPlayerManager instance;
    /**
     * Copy-on-write, so a listener may add or remove itself while a loop is notifying; each loop
     * sees the list as it was when it began.
     */
    private static final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Read in onPrepared to decide whether a prepared item starts at once; playNext, playPrevious,
     * resumePlayback and the playlist dialog set it true.
     */
    public boolean autoPlay = true;
    public boolean loading = false;
    /**
     * Read by PlaylistItem.getActiveMediaItem, so it picks which URL is prepared and which local
     * file name is looked up.
     */
    public boolean videoMode = false;
    public boolean giveHidden = false;
    public boolean showTitles = true;

    private final Context context;
    private final SharedPreferences preferences;
    private final MediaSessionManager mediaSessionManager;
    /**
     * Null until setPlaylist; setPlaylist and play keep playlistPosition inside it whenever it has
     * items.
     */
    private ArrayList<PlaylistItem> playlist;
    private int playlistPosition = 0;
    private MediaPlayer mediaPlayer;
    private PlayerState state = PlayerState.Idle;
    private Bitmap artwork;
    /**
     * Set from bindService's result, so a failed bind is tried again at the next prepare and
     * shutdown unbinds only what was bound.
     */
    private boolean serviceBound = false;
    private MediaPlaybackService service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((MediaPlaybackService.LocalBinder) binder).getServiceRef();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private MediaPlayerManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mediaSessionManager = new MediaSessionManager(context);
    }

    public static synchronized MediaPlayerManager getInstance() {
        if (instance == null) {
            instance = new MediaPlayerManager(TheChurchApp.getAppContext());
        }
        return instance;
    }

    public static boolean hasInstance() {
        return instance != null;
    }

    /**
     * Adding an already registered listener does nothing, so a screen that registers again still
     * gets one call per change.
     */
    public static void addListener(PlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops playing and lets go of the player, its session and the service.
     */
    public static synchronized void shutdown() {
        // The shared reference is dropped first, so a later getInstance builds a new manager;
        // listeners are not told of the shutdown.
        MediaPlayerManager manager = instance;
        if (manager == null) {
            return;
        }
        instance = null;
        manager.releasePlayer();
        manager.mediaSessionManager.mediaSession.release();
        if (manager.serviceBound) {
            manager.serviceBound = false;
            manager.context.unbindService(manager.serviceConnection);
        }
        manager.service = null;
    }

    public static void onServiceDestroyed() {
        if (instance != null) {
            instance.service = null;
        }
    }

    public MediaPlaybackService getMediaBrowserService() {
        return service;
    }

    public MediaSessionManager getMediaSessionManager() {
        return mediaSessionManager;
    }

    public MediaSessionCompat.Token getSessionToken() {
        return mediaSessionManager.mediaSession.getSessionToken();
    }

    // region Playlist

    public void setPlaylist(ArrayList<PlaylistItem> playlist, int position, boolean requestsVideo) {
        this.playlist = playlist;
        // A null playlist or an index outside it falls back to 0: with three items, position 5
        // becomes 0.
        playlistPosition = playlist != null && position >= 0 && position < playlist.size() ? position : 0;
        videoMode = requestsVideo;
        // The list is written as JSON with the feed parser's Gson, so loadSavedPlaylist can read
        // back the same fields.
        preferences.edit()
                .putString(SAVED_PLAYLIST, PlaylistParser.GSON.toJson(playlist, PlaylistParser.PLAYLIST_TYPE))
                .putInt(SAVED_PLAYLIST_POSITION, playlistPosition)
                .putBoolean(SAVED_REQUESTS_VIDEO, requestsVideo)
                .apply();
    }

    public void preparePlaylist() {
        play(playlistPosition);
    }

    /**
     * Saved preferences are left alone, so loadSavedPlaylist still returns the last list set.
     */
    public void resetPlaylist() {
        releasePlayer();
        playlist = null;
        playlistPosition = 0;
        setState(PlayerState.Idle);
    }

    public ArrayList<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public int getPlaylistSize() {
        return playlist != null ? playlist.size() : 0;
    }

    public int getPlaylistPosition() {
        return playlistPosition;
    }

    public boolean hasPlaylist() {
        return getPlaylistSize() > 0;
    }

    public PlaylistItem getCurrentItem() {
        return hasPlaylist() ? playlist.get(playlistPosition) : null;
    }

    public boolean hasNext() {
        // False for an empty or missing playlist, since 0 < -1 fails; with three items it is false
        // at index 2.
        return playlistPosition < getPlaylistSize() - 1;
    }

    public boolean hasPrevious() {
        return hasPlaylist() && playlistPosition > 0;
    }

    public void playNext() {
        autoPlay = true;
        play(playlistPosition + 1);
    }

    public void playPrevious() {
        autoPlay = true;
        play(playlistPosition - 1);
    }

    // endregion

    // region Playback

    /**
     * Prepares the item at the index, from its downloaded file when there is one; it plays once
     * prepared if autoPlay is set. An index outside the playlist is ignored.
     */
    public void play(int index) {
        // Out-of-range indexes return before anything is released, so the current item keeps
        // playing.
        if (index < 0 || index >= getPlaylistSize()) {
            return;
        }
        // play does not save the previous item's position; saveProgress, stop's call to it and
        // completion are what write positions.
        releasePlayer();
        playlistPosition = index;
        // The index is saved before preparing, so getSavedPlaylistPosition points at this item
        // even if preparing fails.
        preferences.edit().putInt(SAVED_PLAYLIST_POSITION, index).apply();
        PlaylistItem item = playlist.get(index);
        loadArtwork(item);

        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        // The listeners capture the item, not the index, so the saved-position key matches the
        // item that was prepared.
        player.setOnPreparedListener(mp -> onPrepared(item));
        player.setOnCompletionListener(mp -> {
            // A finished item's position is reset to 0 so it starts over next time; then the next
            // item plays or the player stops.
            setSavedPosition(item.getSavedStateKey(), 0);
            if (hasNext()) {
                playNext();
            } else {
                setState(PlayerState.Stopped);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "Playback error " + what + " " + extra);
            setState(PlayerState.Error);
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        player.setOnSeekCompleteListener(mp -> {
            for (PlayerListener listener : listeners) {
                listener.onSeekComplete(this);
            }
        });
        player.setOnBufferingUpdateListener((mp, percent) -> {
            for (PlayerListener listener : listeners) {
                listener.onBufferedChanged(percent);
            }
        });
        try {
            // The local name comes from the active media's URL, so an audio download is not used
            // in video mode; an item with neither media throws here and ends in Error.
            File local = PlaylistLibrary.getLocalFile(item);
            player.setDataSource(local.exists() ? local.getPath() : item.getActiveMediaItem().url);
            // Preparing is set before prepareAsync so resumePlayback does not start a second
            // prepare and the session shows buffering.
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "Cannot play " + item.title + ": " + e);
            setState(PlayerState.Error);
        }
    }

    private void onPrepared(PlaylistItem item) {
        // The saved position is restored before the item is marked Prepared; 0 or no saved value
        // starts at the beginning.
        int savedPosition = preferences.getInt(item.getSavedStateKey(), 0);
        if (savedPosition > 0) {
            mediaPlayer.seekTo(savedPosition);
        }
        setState(PlayerState.Prepared);
        startService();
        if (autoPlay) {
            start();
        }
    }

    /**
     * Starting keeps the service running beyond the binding, and binding hands back the service so
     * its icon can be set; startService repeats on each prepare, the bind happens once.
     */
    private void startService() {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        context.startService(intent);
        if (!serviceBound) {
            // no action: the service answers with its LocalBinder
            serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Guards reads of position and duration, seeking and starting: only Prepared, Playing and
     * Paused count.
     */
    private boolean isReady() {
        return state == PlayerState.Prepared || state == PlayerState.Playing || state == PlayerState.Paused;
    }

    private void start() {
        mediaPlayer.start();
        setState(PlayerState.Playing);
    }

    /**
     * The pause icon while playing, the play icon otherwise; nothing happens before the service is
     * connected.
     */
    private void updateServiceIcon() {
        if (service != null) {
            service.setPlayPauseIcon(isPlaying() ? R.drawable.button_notification_pause : R.drawable.button_notification_play);
        }
    }

    /**
     * Playing pauses and Prepared or Paused starts; in Idle, Preparing, Stopped or Error it does
     * nothing.
     */
    public void togglePlayPause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        } else if (isReady()) {
            start();
        }
    }

    /**
     * Plays on: starts a prepared or paused item, or prepares the current item again.
     */
    public void resumePlayback() {
        // autoPlay is set first, so an item still preparing starts as soon as it is prepared.
        autoPlay = true;
        if (isReady()) {
            if (!isPlaying()) {
                start();
            }
        } else if (state != PlayerState.Preparing) {
            preparePlaylist();
        }
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isActive() {
        return hasPlaylist() && state != PlayerState.Idle && state != PlayerState.Stopped;
    }

    public void stop() {
        // The position is saved while the player is still ready; after releasePlayer and Stopped,
        // saveProgress would do nothing.
        saveProgress();
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    public int getCurrentPosition() {
        return isReady() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isReady() ? mediaPlayer.getDuration() : 0;
    }

    /**
     * Seeks within the item: a position before its start or past its end is moved to that end.
     */
    public void seekTo(int msec) {
        if (isReady()) {
            // With a duration of 60000 at 50000, fastForward asks for 65000 and seeks to 60000;
            // when not ready the call is ignored.
            mediaPlayer.seekTo(Math.max(0, Math.min(msec, mediaPlayer.getDuration())));
        }
    }

    public void fastForward() {
        seekTo(getCurrentPosition() + SEEK_STEP_MSEC);
    }

    public void rewind() {
        seekTo(getCurrentPosition() - SEEK_STEP_MSEC);
    }

    /**
     * Reports the current item's position to the listeners and saves it.
     */
    public void saveProgress() {
        PlaylistItem item = getCurrentItem();
        // Does nothing while preparing or stopped, so a player that is not yet ready does not
        // overwrite the saved position with 0.
        if (item == null || !isReady()) {
            return;
        }
        int position = getCurrentPosition();
        for (PlayerListener listener : listeners) {
            listener.onPositionChanged(item, position, getDuration());
        }
        setSavedPosition(item.getSavedStateKey(), position);
    }

    public PlayerState getState() {
        return state;
    }

    private void setState(PlayerState state) {
        // The session is updated before listeners are told, and listeners hear every call, even
        // one that repeats the current state.
        this.state = state;
        mediaSessionManager.update();
        notifyChange();
        // the notification's play/pause button, and its foreground, follow playing, pausing and stopping
        if (state == PlayerState.Playing || state == PlayerState.Paused || state == PlayerState.Stopped) {
            updateServiceIcon();
        }
    }

    public void notifyChange() {
        for (PlayerListener listener : listeners) {
            listener.onPlayerStateChanged(state);
        }
    }

    public void cancelLoading() {
        loading = false;
        notifyChange();
    }

    // endregion

    // region Saved state

    public ArrayList<PlaylistItem> loadSavedPlaylist() {
        String json = preferences.getString(SAVED_PLAYLIST, null);
        try {
            // Unreadable JSON is logged and treated as no saved playlist; each call parses the
            // stored list again, including hasSavedPlaylist.
            return json != null ? PlaylistParser.GSON.fromJson(json, PlaylistParser.PLAYLIST_TYPE) : null;
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot read the saved playlist: " + e);
            return null;
        }
    }

    public boolean hasSavedPlaylist() {
        ArrayList<PlaylistItem> saved = loadSavedPlaylist();
        return saved != null && !saved.isEmpty();
    }

    public int getSavedPlaylistPosition() {
        return preferences.getInt(SAVED_PLAYLIST_POSITION, 0);
    }

    public boolean getSavedRequestsVideo() {
        return preferences.getBoolean(SAVED_REQUESTS_VIDEO, false);
    }

    public void setSavedPosition(String key, int msec) {
        // Keys come from PlaylistItem.getSavedStateKey, so a position follows the media URL across
        // playlists rather than an index.
        preferences.edit().putInt(key, msec).apply();
    }

    // endregion

    // region Item looks

    public String getAccentColor() {
        PlaylistItem item = getCurrentItem();
        return item != null ? item.accentColor : null;
    }

    public Bitmap getArtwork() {
        return artwork;
    }

    /**
     * Fetches the item's image on a worker thread; the listeners hear of it once it is there.
     */
    private void loadArtwork(PlaylistItem item) {
        // Cleared at once, so listeners do not see the previous item's image; an item without
        // imageUrl keeps none.
        artwork = null;
        if (item.imageUrl == null) {
            return;
        }
        // Bound to the main looper, so the image is stored and reported on the main thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = HttpUtils.open(item.imageUrl, new HashMap<>()).getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                mainHandler.post(() -> {
                    // Drops an image that arrives after playback has moved to another item; an
                    // undecodable image arrives as null.
                    if (item == getCurrentItem()) {
                        artwork = bitmap;
                        notifyChange();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "No artwork from " + item.imageUrl + ": " + e);
            }
        }).start();
    }

    // endregion

    /**
     * The media session: its metadata and playback state follow the player.
     */
    public class MediaSessionManager {

        private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_SEEK_TO
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

        public final MediaSessionCompat mediaSession;

        MediaSessionManager(Context context) {
            mediaSession = new MediaSessionCompat(context, TAG);
            mediaSession.setActive(true);
        }

        void update() {
            PlaylistItem item = getCurrentItem();
            // Metadata changes only when there is a current item, so after resetPlaylist the last
            // metadata stays; duration reads 0 until the player is ready.
            if (item != null) {
                mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, item.title)
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getSubtitle())
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                        .build());
            }
            int sessionState;
            switch (state) {
                case Preparing: sessionState = PlaybackStateCompat.STATE_BUFFERING; break;
                case Playing: sessionState = PlaybackStateCompat.STATE_PLAYING; break;
                // Prepared maps to paused because the item is loaded but not started; Idle falls
                // to the default, none.
                case Prepared:
                case Paused: sessionState = PlaybackStateCompat.STATE_PAUSED; break;
                case Stopped: sessionState = PlaybackStateCompat.STATE_STOPPED; break;
                case Error: sessionState = PlaybackStateCompat.STATE_ERROR; break;
                default: sessionState = PlaybackStateCompat.STATE_NONE;
            }
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setActions(ACTIONS)
                    .setState(sessionState, getCurrentPosition(), 1f)
                    .build());
        }

        /**
         * Sets an error with its code and message, speed 0 and no actions; the next update
         * replaces it.
         */
        public void setErrorState(String message, int code) {
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_ERROR, getCurrentPosition(), 0f)
                    .setErrorMessage(code, message)
                    .build());
        }
    }
}
