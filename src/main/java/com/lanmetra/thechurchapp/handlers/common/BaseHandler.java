package com.lanmetra.thechurchapp.handlers.common;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.annotations.Expose;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.ServiceLocator;

import java.util.HashMap;
import java.util.Map;

/**
 * What every handler has: its name, feed, request headers, cache and auth state.
 */
public abstract class BaseHandler extends Handler2 {

    public static final String AUTH_PROVIDER_ID = "19bc7532-7e56-440c-bd2e-171026dd5195";

    public enum LoadFailure {
        NONE,
        AUTH_FAILED
    }

    @Expose public boolean enableCache = false;
    public boolean hasAttemptedAuthRefresh = false;
    public boolean isValidatingAuth = false;
    public LoadFailure loadFailure = LoadFailure.NONE;

    protected String handlerName;
    protected Uri feedUri;
    protected final Map<String, String> httpHeaders = new HashMap<>();

    public String getHandlerName() {
        return handlerName;
    }

    public Uri getFeedUri() {
        return feedUri;
    }

    public Map<String, String> getHttpURLConnectionOptions() {
        return httpHeaders;
    }

    /**
     * Refreshes the auth once: takes the auth provider's current access token into the request
     * headers. Returns whether the handler holds a token to retry with; it then loads again on the
     * main thread, unless a failure is reported first.
     */
    public boolean handleAuthErrorResponse(Map<String, String> responseHeaders) {
        if (hasAttemptedAuthRefresh) {
            return false;
        }
        hasAttemptedAuthRefresh = true;

        ServiceLocator.AuthProvider auth = ServiceLocator.getInstance().getComponent().getAuthManager().getAuthProvider(AUTH_PROVIDER_ID);
        String token = auth != null ? auth.getAccessToken() : null;
        if (token == null) {
            return false;
        }
        httpHeaders.put("Authorization", "Bearer " + token);
        dataState = DataState.DOWNLOADING;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dataState == DataState.DOWNLOADING) {
                loadData();
            }
        });
        return true;
    }

    public abstract boolean loadData();

    public void loadDataFailed(LoadFailure failure) {
        dataState = DataState.DOWNLOAD_FAILED;
        loadFailure = failure;
    }

    /**
     * sap://NAME?link=URL&k=v or https://host/sap/NAME?link=URL&k=v: the handler NAME for URL,
     * with the other parameters as its extras.
     */
    public static BaseHandler createSapActionItem(Uri uri) {
        String name = HttpUtils.isSapUri(uri) ? uri.getHost() : uri.getPathSegments().get(1);
        NavigationHandler handler = NavigationHandler.CreateHandler(name, uri.getQueryParameter("link"));
        if (handler != null) {
            for (String key : uri.getQueryParameterNames()) {
                if (!key.equals("link")) {
                    handler.setExtra(key, uri.getQueryParameter(key));
                }
            }
        }
        return handler;
    }
}
