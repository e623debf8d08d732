/*
 * Handlers are made by name in CreateHandler and opened through an intent that carries the handler
 * itself as a Parcelable. In the target activity, CREATOR rebuilds the handler from the name
 * written first. loadData either completes at once when there is no feed, or fetches the feed on a
 * new thread and posts FeedLoaded or FeedLoadError back to the main looper. Both paths end by
 * telling the fragment to show content or an error, and dataState records the outcome. Extras
 * reach both the intent and any @Expose field of the same name, which Gson fills in place on this
 * instance.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.api.FeedParser;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.TextUtils;

import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A handler that opens a screen: it is created by name, loads its feed off the main thread and
 * crosses to its activity as a Parcelable.
 */
public abstract class NavigationHandler extends ActionHandler implements Parcelable {

    private static final String TAG = "NavigationHandler";
    public static final String EXTRA_HANDLER = "handler";

    public HandlerType type;
    @Expose public String command;
    public TopBarStyle topBarStyle = TopBarStyle.DEFAULT;
    /**
     * Copied into every intent as string extras and written to the parcel; setExtra adds to it.
     */
    protected HashMap<String, String> extras = new HashMap<>();

    /**
     * The first word of the name picks the handler; the whole name stays its handler name.
     */
    public static NavigationHandler CreateHandler(String name, Uri link) {
        NavigationHandler handler;
        // For example, the name "audio sermons" picks PlaylistHandler with PlayAudio and keeps
        // "audio sermons" as the handler name. The match ignores case and surrounding spaces. A
        // null name throws, and an empty or unknown one logs and returns null.
        switch (name.trim().split("\\s+")[0].toLowerCase(Locale.US)) {
            case "internalbrowser":
                handler = new BrowserHandler(BrowserHandler.BrowserStyle.Internal);
                break;
            case "externalbrowser":
                handler = new BrowserHandler(BrowserHandler.BrowserStyle.External);
                break;
            case PDFHandler.JSON_VALUE:
                handler = new PDFHandler();
                break;
            case "audio":
                handler = new PlaylistHandler(HandlerType.PlayAudio);
                break;
            case "video":
                handler = new PlaylistHandler(HandlerType.PlayVideo);
                break;
            default:
                Log.e(TAG, "No handler for " + name);
                return null;
        }
        // The full name is kept because writeToParcel writes it and CREATOR passes it back here.
        handler.handlerName = name;
        // setLink is overridable: the base stores a feed URI, while BrowserHandler stores a
        // content URI.
        handler.setLink(link);
        return handler;
    }

    public static NavigationHandler CreateHandler(String name, String link) {
        // A null or empty link gives no URI, so the base loadData has no feed to fetch.
        return CreateHandler(name, TextUtils.isNullOrEmpty(link) ? null : Uri.parse(link));
    }

    protected void setLink(Uri link) {
        feedUri = link;
    }

    /**
     * Keeps the value as an intent extra and sets the handler field of that JSON name, if any.
     */
    public void setExtra(String key, String value) {
        // For example, setExtra("command", "play") builds {"command":"play"} and sets command to
        // "play". Keys with no matching @Expose field are ignored by Gson, and a value that fails
        // to parse is logged and skipped while the intent extra is still kept.
        extras.put(key, value);
        JsonObject json = new JsonObject();
        json.addProperty(key, value);
        safeParseJson(json.toString());
    }

    public static boolean isPDF(Uri uri) {
        // getPath excludes the query, so a path ending in .pdf matches even with query parameters.
        // A URI with no path gives false.
        String path = uri.getPath();
        return path != null && path.toLowerCase(Locale.US).endsWith(".pdf");
    }

    // region Navigation

    public static void loadHandler(String tag, NavigationHandler handler, Activity activity) {
        Log.i(tag, "Loading handler " + handler.getHandlerName());
        handler.navigate(activity);
    }

    /**
     * An unknown name makes CreateHandler return null, which the next overload ignores.
     */
    public static void navigate(String name, String link, Context context) {
        navigate(CreateHandler(name, link), context);
    }

    public static void navigate(NavigationHandler handler, Context context) {
        if (handler != null) {
            handler.navigate(context);
        }
    }

    /**
     * Passes -1 for both positions; the base navigation does not use them.
     */
    public void navigate(Context context) {
        navigate(context, -1, -1);
    }

    public void navigate(Context context, int previousViewFlipperPosition, int nextViewFlipperPosition) {
        context.startActivity(getIntent(context));
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, getTargetActivityClass());
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        // The handler itself travels as a Parcelable under EXTRA_HANDLER, where
        // FullscreenFragmentActivity reads it back.
        intent.putExtra(EXTRA_HANDLER, this);
        // Starting an activity from a context that is not an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public Class<?> getTargetActivityClass() {
        return FullscreenFragmentActivity.class;
    }

    public abstract HandlerFragment getFragment();

    public abstract void resetFragment();

    // endregion

    // region Loading

    public FeedParser getParser() {
        return null;
    }

    public Object getFeedSource() {
        return feedUri;
    }

    /**
     * With a feed, fetches it; without one the data is complete and the fragment shows it.
     */
    public boolean loadData() {
        // Without a feed this runs synchronously. The state becomes complete and initializeContent
        // runs even if the fragment has no view yet, in which case the base showState changes
        // nothing.
        if (feedUri != null) {
            return loadData(feedUri.toString());
        }
        dataState = DataState.DOWNLOAD_COMPLETE;
        HandlerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.initializeContent();
        }
        return true;
    }

    /**
     * Fetches the feed on a worker thread, then reports FeedLoaded or FeedLoadError on the main
     * thread.
     */
    public boolean loadData(String url) {
        // Only the fetch runs on the worker. FeedLoaded and FeedLoadError are posted to the main
        // looper, so they and their fragment calls run on the main thread.
        dataState = DataState.DOWNLOADING;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Headers are captured on the calling thread. An Authorization header that
        // BaseHandler.handleAuthErrorResponse puts before posting its retry is therefore sent with
        // that retry.
        Map<String, String> requestHeaders = HttpUtils.toHeaders(getHttpURLConnectionOptions());
        new Thread(() -> {
            try {
                URLConnection connection = HttpUtils.open(url, requestHeaders);
                Map<String, String> headers = new HashMap<>();
                // getHeaderField returns the last value of a repeated header, so only one value
                // per header name is kept.
                for (String key : connection.getHeaderFields().keySet()) {
                    headers.put(key, connection.getHeaderField(key));
                }
                String data;
                try (InputStream in = connection.getInputStream()) {
                    // The whole body is read into memory and decoded as UTF-8, whatever charset
                    // the response declares.
                    data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // responseLength is the character count of the decoded text, not the byte count.
                mainHandler.post(() -> FeedLoaded(data, data.length(), headers, false));
            } catch (Exception e) {
                // Any failure to connect or read is reported as FeedLoadError. That includes an
                // HTTP error status that makes getInputStream throw.
                mainHandler.post(() -> FeedLoadError(e));
            }
        }).start();
        return true;
    }

    public void FeedLoaded(String rawData, int responseLength, Map<String, String> headers, boolean isFromCache) {
        // A handler without a parser takes the raw data as complete. A parser exception becomes a
        // load error, and dataState is not marked complete.
        FeedParser parser = getParser();
        if (parser != null) {
            try {
                parser.parse(rawData, this);
            } catch (Exception e) {
                FeedLoadError(e);
                return;
            }
        }
        dataState = DataState.DOWNLOAD_COMPLETE;
        HandlerFragment fragment = getFragment();
        // Unlike loadData without a feed, this path skips initializeContent when the fragment has
        // no view. The fragment's onViewCreated then sees the complete state and shows the data.
        if (fragment != null && fragment.getView() != null) {
            fragment.initializeContent();
        }
    }

    public void FeedLoadError(Exception error) {
        Log.e(TAG, "Feed failed to load: " + error);
        // Every fetch or parse error reports NONE, so showError shows the default message;
        // AUTH_FAILED comes only from other callers of loadDataFailed.
        loadDataFailed(LoadFailure.NONE);
    }

    @Override
    public void loadDataFailed(LoadFailure failure) {
        super.loadDataFailed(failure);
        // getFragment may create the fragment here. On a fragment without a view, showError
        // changes nothing, and its later onViewCreated sees DOWNLOAD_FAILED and calls loadData
        // again.
        HandlerFragment fragment = getFragment();
        if (fragment != null) {
            fragment.showError();
        }
    }

    // endregion

    // region JSON and Parcelable

    private Gson gson() {
        // The instance creator returns this handler, so fromJson writes into this object instead
        // of building a new one. Only @Expose fields are read or written.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(getClass(), (InstanceCreator<NavigationHandler>) type -> this)
                .create();
    }

    public String toJson() {
        return gson().toJson(this);
    }

    /**
     * Fills this handler's exposed fields from the JSON; a malformed value is logged and skipped.
     */
    public void safeParseJson(String json) {
        try {
            // The result is this same handler, so it is not kept. Gson's syntax and type errors
            // are RuntimeExceptions and are caught below.
            gson().fromJson(json, getClass());
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot parse " + json + ": " + e);
        }
    }

    public static final Creator<NavigationHandler> CREATOR = new Creator<NavigationHandler>() {
        @Override
        public NavigationHandler createFromParcel(Parcel source) {
            // The subclass is rebuilt from the name alone with no link, and readFromParcel then
            // restores the URIs and the remaining fields.
            NavigationHandler handler = CreateHandler(source.readString(), (Uri) null);
            handler.readFromParcel(source);
            return handler;
        }

        @Override
        public NavigationHandler[] newArray(int size) {
            return new NavigationHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the handler name first: CREATOR reads it to create the handler, then readFromParcel
     * reads the rest.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(handlerName);
        dest.writeParcelable(feedUri, flags);
        dest.writeString(command);
        dest.writeString(topBarStyle.name());
        dest.writeByte((byte) (enableCache ? 1 : 0));
        // extras is already a HashMap; httpHeaders is declared only as a Map, so it is copied into
        // a HashMap before being written as a Serializable.
        dest.writeSerializable(extras);
        dest.writeSerializable(new HashMap<>(httpHeaders));
    }

    @SuppressWarnings("unchecked")
    public void readFromParcel(Parcel source) {
        feedUri = source.readParcelable(Uri.class.getClassLoader());
        command = source.readString();
        // valueOf needs the exact constant name that writeToParcel wrote.
        topBarStyle = TopBarStyle.valueOf(source.readString());
        enableCache = source.readByte() == 1;
        extras = (HashMap<String, String>) source.readSerializable();
        // httpHeaders is final, so the parcelled entries are added to the existing map and
        // overwrite any entries with the same keys.
        httpHeaders.putAll((HashMap<String, String>) source.readSerializable());
    }

    // endregion
}
