package com.lanmetra.thechurchapp.handlers.browser;

import android.net.Uri;
import android.webkit.WebView;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Web archives of loaded pages, one file per URL in the app's cache folder.
 */
public class WebArchiveCache {

    static File getArchiveFile(String url) {
        File dir = new File(TheChurchApp.getAppContext().getCacheDir(), "webarchives");
        dir.mkdirs();
        return new File(dir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) + ".mht");
    }

    /**
     * The file URL of the URL's archive, or null when none is saved.
     */
    public String getArchivePath(String url) {
        if (url == null) {
            return null;
        }
        File file = getArchiveFile(url);
        return file.exists() ? Uri.fromFile(file).toString() : null;
    }

    public void saveArchive(WebView webView, String url) {
        if (webView != null && url != null) {
            webView.saveWebArchive(getArchiveFile(url).getAbsolutePath());
        }
    }
}
