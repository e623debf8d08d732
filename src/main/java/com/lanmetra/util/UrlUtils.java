package com.lanmetra.util;

import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public class UrlUtils {

    private static final String TAG = "UrlUtils";

    public static boolean isNullOrEmpty(String url) {
        return url == null || url.isEmpty();
    }

    /**
     * The app's download folder (files/downloads, shared through the FileProvider).
     */
    public static File getDownloadDirectory() {
        File dir = new File(TheChurchApp.getAppContext().getFilesDir(), "downloads");
        dir.mkdirs();
        return dir;
    }

    /**
     * Downloads the URL into the download folder under the file name, replacing the file only once
     * the whole body has arrived. Blocks: call it off the main thread.
     */
    public static boolean downloadFile(String url, String fileName, Map<String, String> headers) {
        File target = new File(getDownloadDirectory(), fileName);
        File part = new File(target.getPath() + ".part");
        try (InputStream in = HttpUtils.open(url, HttpUtils.toHeaders(headers)).getInputStream()) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Download of " + url + " failed: " + e);
            part.delete();
            return false;
        }
    }
}
