/*
 * Builds request header maps, classifies auth status codes, recognises app links in two forms, and
 * opens URL connections. open is the only method that touches the network: it applies the headers,
 * then reads the status so that an error surfaces at once instead of when the body is read.
 */
package com.lanmetra.util;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUtils {

    public static Map<String, String> toHeaders(Map<String, String> options) {
        // Always returns a new mutable map, so a caller can add headers without changing the
        // options it passed in; null options give an empty map.
        return options != null ? new HashMap<>(options) : new HashMap<>();
    }

    public static boolean isAuthError(int statusCode) {
        return statusCode == 401 || statusCode == 403;
    }

    /**
     * An app link: sap://NAME?link=...
     */
    public static boolean isSapUri(Uri uri) {
        return "sap".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
    }

    /**
     * An app link on the web: http(s)://host/sap/NAME?link=...
     */
    public static boolean isSapLink(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The scheme test is a prefix match, so both http and https pass. At least two segments
        // are required, so "/sap/NAME" passes with "sap" first and NAME second, while a bare
        // "/sap" does not.
        return uri.getScheme() != null && uri.getScheme().toLowerCase().startsWith("http")
                && segments.size() > 1 && segments.get(0).equals("sap");
    }

    /**
     * Opens the URL with the request headers; an HTTP error status throws.
     */
    public static URLConnection open(String url, Map<String, String> headers) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (connection instanceof HttpURLConnection) {
            // getResponseCode sends the request, so every header has to be set before this line. A
            // 404 or 500 then throws here with the status and URL in its message.
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " for " + url);
            }
        }
        return connection;
    }
}
