package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlayerManager;

/**
 * One entry of a playlist: its texts and its audio and video media.
 */
public class PlaylistItem {

    /**
     * A playable file, and the link of its give page, if any.
     */
    public static class MediaItem {
        @Expose public String url;
        @Expose public String giveLink;

        public ActionHandler getGiveAction() {
            return giveLink == null ? null : NavigationHandler.CreateHandler("internalBrowser", giveLink);
        }
    }

    @Expose public String title;
    @Expose public String subtitle;
    @Expose public String sharingData;
    @Expose public String accentColor;
    @Expose public String imageUrl;
    @Expose public MediaItem audio;
    @Expose public MediaItem video;

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * The video while the player is in video mode and the item has one, else the audio.
     */
    public MediaItem getActiveMediaItem() {
        boolean useVideo = video != null && (audio == null || MediaPlayerManager.getInstance().videoMode);
        return useVideo ? video : audio;
    }

    /**
     * The preference key of the item's saved playback position.
     */
    public String getSavedStateKey() {
        return "position_" + (audio != null ? audio.url : video != null ? video.url : title);
    }

    public String[] getTextArray() {
        return new String[]{title, subtitle};
    }
}
