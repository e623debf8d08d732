package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.UrlUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The items downloaded for offline playing, and the saved sharing data.
 */
public class PlaylistLibrary {

    public static String getSavedSharingData(String key) {
        return TheChurchApp.getAppContext().getSharedPreferences("PlaylistLibrary", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Where the item's active media is, or would be, downloaded.
     */
    public static File getLocalFile(PlaylistItem item) {
        String url = item.getActiveMediaItem().url;
        return new File(UrlUtils.getDownloadDirectory(), UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".media");
    }

    /**
     * Downloads the item's active media on a worker thread; the player then plays the local file.
     */
    public static void downloadItem(PlaylistItem item) {
        String url = item.getActiveMediaItem().url;
        String fileName = getLocalFile(item).getName();
        new Thread(() -> UrlUtils.downloadFile(url, fileName, null)).start();
    }
}
