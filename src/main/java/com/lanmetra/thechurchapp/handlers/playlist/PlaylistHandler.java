package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.FeedParser;
import com.lanmetra.thechurchapp.handlers.common.Handler2;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.media.MediaPlayerManager;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.IntentUtils;
import com.lanmetra.util.TextUtils;
import com.lanmetra.util.UriUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Handler that handles any music or video playlist elements.
 */
public class PlaylistHandler extends NavigationHandler {
    
	private static final String TAG = "PlaylistHandler";
	private static final String COMMAND_DOWNLOAD = "download";
	private static final String MODE_BACKGROUND = "background";
	
	protected HandlerFragment fragment = null;

	@Expose	public String mode;
	@Expose public ArrayList<PlaylistItem> playlist;
	public boolean autoPlay = true;
	public boolean autoPlaySavedPlaylist = false;
	/**
	 * -1 means no index was given; getOriginalPlaylistPosition then takes it from the handler
	 * name.
	 */
	@Expose @SerializedName("selectedIndex") public int playlistPosition = -1;
	/**
	 * -1 means no start time. With 0 or more, loadPlayer starts the selected item at this offset.
	 */
	@Expose public int positionMsec = -1;
	public boolean requestsVideo;

	public PlaylistHandler() {
	}

	public PlaylistHandler(HandlerType type) {
		this.type = type;
	}

    /**
     * Picks "video" or "audio" from the player's current mode and uses no feed URI.
     */
    public static PlaylistHandler createHandlerForLoadedPlaylist() {
    	String jsonValue = MediaPlayerManager.getInstance().videoMode ? 
    			"video" : "audio";
        return (PlaylistHandler) NavigationHandler.CreateHandler(jsonValue, (Uri) null);
    }
    
	/**
	 * Hands the playlist to MediaPlayerManager, then clears playlist and feedUri so the player
	 * becomes the only owner.
	 */
	public void loadPlayer() {
		MediaPlayerManager player = MediaPlayerManager.getInstance();
		if (player == null) return;

		boolean previousAutoPlay = autoPlay;
		// Once video has been requested, it stays requested.
		requestsVideo = (type == HandlerType.PlayVideo || requestsVideo);

		if (playlist == null) {
			// There's no playlist for this player yet, so check if that's 
			// because we're just returning to the player, or because we need
			// to load a new one...
			if (UriUtils.isNotEmpty(MediaPlayerManager.getInstance().getPlaylist())) {
				// The player already has a playlist going, so we're just returning to it
				if (autoPlaySavedPlaylist) MediaPlayerManager.getInstance().resumePlayback();
				// Returns to the running playlist without changing its position or autoPlay.
				return;
			}
			
			// Try to reconstruct the last loaded playlist handler
			playlist = MediaPlayerManager.getInstance().loadSavedPlaylist();
			if (UriUtils.isNotEmpty(playlist)) {
				playlistPosition = player.getSavedPlaylistPosition();
				requestsVideo = player.getSavedRequestsVideo();
				// A restored playlist autoplays only if autoPlaySavedPlaylist is set.
				previousAutoPlay = autoPlaySavedPlaylist;
				
				// If the saved playlist has a single item with no sharing data,
				// then use the saved audio player sharing data if there is any
				if (playlist.size() == 1 && playlist.get(0).sharingData == null) {
					playlist.get(0).sharingData = PlaylistLibrary.getSavedSharingData(
							"SharingDataAudioPlayer");
				}
			}
		}
		
		player.autoPlay = previousAutoPlay;
		
		if (positionMsec >= 0 && playlist != null) {
			// If a time position was given for the player, set it before we load the playlist.
			for (PlaylistItem item : playlist) {
				// Resets every item to 0 so that only the selected item starts at positionMsec.
				// playlistPosition must be a valid index here.
				MediaPlayerManager.getInstance().setSavedPosition(item.getSavedStateKey(), 0);
			}
			PlaylistItem item = playlist.get(playlistPosition);
			MediaPlayerManager.getInstance().setSavedPosition(item.getSavedStateKey(), positionMsec);
		}
		
    	player.setPlaylist(playlist, playlistPosition, requestsVideo);
    	player.preparePlaylist();
    	
    	// Transferred the playlist to the MediaPlayerManager, so clear it away
    	playlist = null;
    	// Keeps this handler from fetching the feed again.
    	feedUri = null;
	}
        
    /**
     * Keeps an index that is 0 or more. Otherwise a name like "Track 3" gives 3 from its second
     * word, and an empty or single-word name gives 0.
     */
    private int getOriginalPlaylistPosition() {
    	int position = playlistPosition;
    	if (position < 0) {
    		String name = getHandlerName();
    		if (name != null && !name.equals("")) {
    			String[] words = name.split(" ");
    			if (words != null && words.length > 1)
    				return TextUtils.parseInt(words[1].trim());
    		}
    		position = 0;
    	}
    	
    	return position;
    }

    //---------------------------------------------------------------------
    // Parcelable methods
    //---------------------------------------------------------------------
    
    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        
        // Read order must match writeToParcel: two bytes, an int, then the JSON string.
        autoPlay = (source.readByte() == 1);
        autoPlaySavedPlaylist = (source.readByte() == 1);
        positionMsec = source.readInt();
        String json = source.readString();
        safeParseJson(json);
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	super.writeToParcel(dest, flags);
    	
    	dest.writeByte((byte) (autoPlay ? 1 : 0));
    	dest.writeByte((byte) (autoPlaySavedPlaylist ? 1 : 0));
    	dest.writeInt(positionMsec);
    	dest.writeString(toJson());
	}

    //---------------------------------------------------------------------
    // Overrides
    //---------------------------------------------------------------------
    
    @Override
    public FeedParser getParser() {
        return new PlaylistParser();
    }

    @Override
	public HandlerFragment getFragment() {
		if (fragment == null) {
			fragment = new MediaFragment(this);
		}

		return fragment;
	}

	@Override
	public void resetFragment() {
		this.fragment = null;
	}

	@Override
    public Class<?> getTargetActivityClass() {
        return MediaActivity.class;
    }
	
    @Override
    public boolean loadData() {
    	// Verify whether data is already loaded or in progress
		if (dataState == Handler2.DataState.DOWNLOADING ||
				dataState == Handler2.DataState.DOWNLOAD_COMPLETE) {
			return true;
		}
		
		// A failed load stays failed and is not retried here.
		if (dataState == Handler2.DataState.DOWNLOAD_FAILED) {
			return false;
		}
		
		playlistPosition = getOriginalPlaylistPosition();
		
		// See if this playlist needs to be loaded from a feed
		if (feedUri != null) {
			if (command == null) {
				// If there's no command we need to reset the old playlist
				// and flag the player as loading
				MediaPlayerManager.getInstance().resetPlaylist();
				MediaPlayerManager.getInstance().loading = true;
				MediaPlayerManager.getInstance().notifyChange();
			}
			
			// When a command is set, the player's current playlist is kept while the feed loads.
			loadData(feedUri.toString());
		}
		else {
	    	// The playlist has been acquired, so the handler is ready
			dataState = Handler2.DataState.DOWNLOAD_COMPLETE;

			// Download only: the player is not loaded and nothing is shown.
			if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
				download();
			}
			else {
				// Load the player for the playlist, and then display it
				loadPlayer();
				// Background mode loads the player without touching any view.
				if (!MODE_BACKGROUND.equals(mode)) {
					HandlerFragment frag = getFragment();
					if (frag != null && frag.getView() != null) {
						frag.initializeContent();
					}
				}
			}
		}
		
		return true;
	}

    @Override
    public void FeedLoaded(String rawData, int responseLength, Map<String, String> headers, boolean isFromCache) {
    	// A playlist that is already present wins, so the feed data is not parsed.
    	if (playlist != null) {
    		dataState = Handler2.DataState.DOWNLOAD_COMPLETE;
    	}
    	else {
    		super.FeedLoaded(rawData, responseLength, headers, isFromCache);
			// playlist is checked again because super.FeedLoaded may have filled it.
			if (COMMAND_DOWNLOAD.equals(command) && playlist != null) {
				download();
			}
			else {
				// The feed has loaded, so clear the loading flag and load the player.
				MediaPlayerManager.getInstance().loading = false;
				MediaPlayerManager.getInstance().notifyChange();
				
				loadPlayer();
			}
    	}
    }
    
    @Override
    public void navigate(Context context, int previousViewFlipperPosition, int nextViewFlipperPosition) {
		// If we are requesting to download, just do that now
		// without navigating away.
    	if ((COMMAND_DOWNLOAD.equals(command) || MODE_BACKGROUND.equals(mode))
    			&& (getFeedSource() != null || playlist != null)) {
        	loadData();
        }
    	else {
    		topBarStyle = TopBarStyle.TRANSPARENT;
			super.navigate(context, previousViewFlipperPosition, nextViewFlipperPosition);
    	}
    }

    @Override
    public Intent getIntent(Context context) {
    	Intent intent = super.getIntent(context);
    	// SINGLE_TOP reuses the media activity when it is already on top. REORDER_TO_FRONT brings
    	// an existing instance forward instead of starting a new one.
    	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP 
    			| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	
    	return intent;
    }
    
    @Override
    public void FeedLoadError(Exception error) {
    	super.FeedLoadError(error);
		// loadData flagged the player as loading; this path calls cancelLoading, whereas
		// FeedLoaded clears the flag itself.
		MediaPlayerManager.getInstance().cancelLoading();
		IntentUtils.showToast(TheChurchApp.getInstance().getResources().getString(R.string.error_default_title));
    }

    //---------------------------------------------------------------------
    // Downloading
    //---------------------------------------------------------------------
    
    private void download() {
    	if (playlist == null) return;

    	Analytics.instance.logEvent("download_started_from_playlist_command", null);
    	// Every item is passed to downloadItem; no playback starts.
    	for (PlaylistItem item : playlist) {
    		PlaylistLibrary.downloadItem(item);
    	}
    }
}
