package com.lanmetra.util;

import android.net.Uri;

/**
 * Gives a link without a scheme, such as "example.org/page", the https scheme.
 */
public class UrlRewriter {

    public static boolean needsRewrite(String url) {
        return url != null && !url.isEmpty() && Uri.parse(url).getScheme() == null;
    }

    public static Uri rewrite(String url) {
        return Uri.parse("https://" + url);
    }
}
