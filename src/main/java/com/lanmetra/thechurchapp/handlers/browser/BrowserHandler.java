/*
 * A navigation handler whose link becomes its content URI instead of a feed URI, so the inherited
 * loadData finds no feed and completes at once. Navigating an External handler passes the URI as
 * text to IntentUtils.openInBrowser instead of the in-app intent. An Internal handler takes the
 * usual intent path. Its fragment is created lazily and dropped by resetFragment, and the parcel
 * carries the content URI and the controls flag after the base fields.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.IntentUtils;

/**
 * Shows its content URI in the in-app browser (Internal) or in the system browser (External).
 */
public class BrowserHandler extends NavigationHandler {

    public enum BrowserStyle {
        Internal,
        External
    }

    /**
     * The JSON content of a callback URI, in a form a BrowserFragment subclass names.
     */
    public static class CallbackContent {
    }

    public BrowserStyle style;
    public Uri contentUri;
    @Expose public boolean showBrowserControls = false;
    protected BrowserFragment fragment = null;

    public BrowserHandler(BrowserStyle style) {
        this.style = style;
        this.type = style == BrowserStyle.Internal ? HandlerType.InternalBrowser : HandlerType.ExternalBrowser;
    }

    public Uri getContentUri() {
        return contentUri;
    }

    public void setFragment(BrowserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void setLink(Uri link) {
        contentUri = link;
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new BrowserFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }

    @Override
    public void navigate(Context context, int previousViewFlipperPosition, int nextViewFlipperPosition) {
        if (style == BrowserStyle.External) {
            // String.valueOf turns a null content URI into the text "null" rather than throwing.
            IntentUtils.openInBrowser(context, String.valueOf(contentUri));
        } else {
            super.navigate(context, previousViewFlipperPosition, nextViewFlipperPosition);
        }
    }

    /**
     * Style and type are not written, because CREATOR rebuilds the handler from its name and that
     * name picks the style again. The write order here must match readFromParcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(contentUri, flags);
        dest.writeByte((byte) (showBrowserControls ? 1 : 0));
    }

    @Override
    public void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        contentUri = source.readParcelable(Uri.class.getClassLoader());
        showBrowserControls = source.readByte() == 1;
    }
}
