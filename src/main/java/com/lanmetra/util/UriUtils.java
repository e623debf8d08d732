/*
 * Parses header and URI text leniently. On bad input it logs under the caller's tag and returns -1
 * or null instead of throwing, and it also offers null-tolerant emptiness checks.
 */
package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import java.util.Collection;

public class UriUtils {

    /**
     * The Content-Length header's value, or -1 when it is missing or not a number.
     */
    public static int getContentLength(String tag, String contentLength) {
        try {
            // Trimming lets " 100 " parse as 100. A null header ends in the NullPointerException
            // branch.
            return Integer.parseInt(contentLength.trim());
        } catch (NullPointerException | NumberFormatException e) {
            Log.d(tag, "No content length: " + contentLength);
            return -1;
        }
    }

    public static Uri parseUri(String tag, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        Uri uri = Uri.parse(text);
        // Text without a scheme, such as "example.org/page", still parses, but it is rejected
        // here.
        if (uri.getScheme() == null) {
            Log.d(tag, "Not a URI: " + text);
            return null;
        }
        return uri;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return TextUtils.isNotEmpty(text);
    }
}
