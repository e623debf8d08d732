/*
 * Shows web content in a WebView inside a handler fragment and routes the links it meets. The
 * start URL comes from the attached BrowserHandler and loads from one of three sources: inline
 * HTML from the intent, a saved web archive, or the network with headers supplied by the handler.
 * The fragment keeps its own back/forward list in history and historyIndex and does not use the
 * WebView's. Navigations the WebView asks about go through shouldOverrideUrlLoading, which first
 * offers the URL to a chain of matchers that pass media, phone, mail, SMS, PDF, custom-scheme and
 * callback links to intents or other handlers. Page-finished callbacks set the title, switch from
 * a shown archive to a live load, and save a new archive. The flags initialLoadComplete,
 * webArchiveLoadComplete, isErrorActive and needsReloadForAuth are shared by loading, error
 * handling and display state, so they are reset before each new load.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.GestureManager;
import com.lanmetra.thechurchapp.api.JsManagerCompat;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.Analytics;
import com.lanmetra.util.HttpUtils;
import com.lanmetra.util.IntentUtils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.TextUtils;
import com.lanmetra.util.UriUtils;
import com.lanmetra.util.UrlRewriter;
import com.lanmetra.util.UrlUtils;
import com.lanmetra.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as a GestureManager listener, so touches on the content refresh the back/forward buttons.
 * The other gesture callbacks do nothing.
 */
public class BrowserFragment extends HandlerFragment implements GestureManager.GestureListener {
    // region Constants

    private static final String TAG = "BrowserFragment";
    /**
     * Serves as the default link value, is filtered out as a page title and as a URL to archive,
     * and is loaded when back leaves the page.
     */
    private static final String WEBVIEW_BLANK = "about:blank";

    /**
     * Matched as a substring of the handler name and, lowercased, against the words of the
     * "modifier" intent extra.
     */
    private static final String SHOW_BROWSER_BAR = "showBrowserBar";

    /**
     * Request code checked only in the pre-Lollipop branch of onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    /**
     * Passed to startActivityForResult by onShowFileChooser and matched in onActivityResult to
     * deliver the picked files.
     */
    public static final int REQUEST_SELECT_FILE = 100;

    // endregion


    //region Variables

    protected String pageUrl;
    /**
     * The URL that the next loadContent call fetches. It is replaced by rewrites, tapped links,
     * SAP handlers and history moves.
     */
    protected String originalUrl;
    /**
     * Comes from the intent extra "title". When it is non-empty, onPageFinished never overwrites
     * the title with the WebView's own page title.
     */
    private String pageTitle;
    /**
     * Raw HTML from the intent extra "content". When it is non-empty, loadContent shows it in
     * preference to both the cache and the network.
     */
    private String pageContent;

    /**
     * Created in setupWebView once the WebView exists, and closed and cleared in onDestroy.
     */
    protected JsManagerCompat jsManagerCompat = null;

    /**
     * Pending file-chooser callback from onShowFileChooser. It is answered and then nulled in
     * onActivityResult, or answered with null when a newer chooser request replaces it.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private ValueCallback<Uri> mUploadMessage;

    private WebView webView;

    private GestureManager gestureManager = null;

    /**
     * Set from the "hidenavbar" modifier or the hideNavBar URL parameter. In the internal-browser
     * matcher it decides whether the action bar is shown.
     */
    private boolean hideNavBar = false;
    private boolean showBrowserBar = false;
    private boolean clickOpensExternalBrowser = false;
    /**
     * Set by setErrorActive. While true it blocks showContent. Only the network branch of
     * loadContent clears it.
     */
    private boolean isErrorActive = false;
    /**
     * When true, a back press finishes the activity instead of walking the history.
     */
    private boolean isInterceptingBack = false;
    /**
     * Set once a live page finishes loading. It lets loadContent skip a repeat load when nothing
     * has changed since then.
     */
    protected boolean initialLoadComplete = false;
    /**
     * Forces the next loadContent to reload even after a completed load. It is set when an auth
     * error occurs or while auth is still being validated.
     */
    private boolean needsReloadForAuth = false;

    /**
     * When a subclass sets this, the WebView's document title is never used as the screen title.
     */
    protected boolean suppressWebViewTitle = false;

    /**
     * Non-null only while a page's custom fullscreen view is shown. The back key uses it to leave
     * fullscreen first.
     */
    private WebChromeClient.CustomViewCallback fullscreenCallback = null;

    /**
     * Key used for every archive lookup and save. It is kept apart from originalUrl because
     * getHandlerData sets it before the URL rewrite.
     */
    private String currentCacheUrl = null;
    private WebArchiveCache webArchiveDiskCache = new WebArchiveCache();
    /**
     * Becomes true after a saved archive has finished rendering, so the next loadContent skips the
     * archive and goes to the network.
     */
    private boolean webArchiveLoadComplete = false;

    /**
     * Navigation stack kept by this fragment. Together with historyIndex it drives back/forward,
     * and it is cleared by initializeContent and onDestroy.
     */
    private ArrayList<String> history = new ArrayList<>();
    private int historyIndex = 0;

    //endregion


    // region Constructor

    public BrowserFragment() {
        super();
    }

    /**
     * Binds the fragment to the navigation handler whose content it will show.
     */
    public BrowserFragment(NavigationHandler handler) {
        super(handler);
    }

    // endregion


    // region Overrides and Abstracts

    protected Class getCallbackClass(Uri contentPath) {
        // Subclass hook for callback URLs. Returning null turns launchedCallbackUri off, and a
        // class turns on Base64 JSON decoding of the last path segment into that type.
        return null;
    }

    protected boolean handleCallbackWithContent(BrowserHandler.CallbackContent result) {
        // Receives the decoded callback content, which is null when parsing failed. The value it
        // returns becomes whether the URL counts as consumed.
        return false;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.browser;
    }

    /**
     * Subclass hook that supplies the delegate for the JsManagerCompat built in setupWebView. Null
     * by default.
     */
    protected JsManagerCompat.JsManagerDelegate getJSManagerCompatDelegate() {
        return null;
    }

    /**
     * An overridable hook to perform additional implementation of
     * {@link WebViewClient#onReceivedHttpAuthRequest(WebView, HttpAuthHandler, String, String)}
     */
    protected void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {}

    // endregion


    // region Loading

    private void getHandlerData() {
        // Reads the content URI from the handler into originalUrl. It also reads the title and
        // content extras from the host activity's intent and derives showBrowserBar.
        BrowserHandler browserHandler = (BrowserHandler) handler;

        // Cleared first so a handler without a content URI ends in the error screen and not a
        // stale URL.
        originalUrl = null;
        if (handler != null) {
            if (browserHandler.getContentUri() != null) {
                originalUrl = browserHandler.getContentUri().toString();
            }
        }
        // The cache key is taken before the rewrite below, so archives are stored under the URL as
        // the handler gave it.
        if (!UrlUtils.isNullOrEmpty(originalUrl)) {
            currentCacheUrl = originalUrl;
        }

        // With no URL there is nothing to load. The extras and the browser-bar flag are left
        // unread.
        if (originalUrl == null) {
            showError();
            return;
        }

        if (!isActivityContextAlive()) {
            return;
        }

        // The rewritten form is what gets loaded. For example, any URL that UrlRewriter flags is
        // replaced by its rewrite, while currentCacheUrl keeps the old text.
        if (UrlRewriter.needsRewrite(originalUrl)) {
            originalUrl = UrlRewriter.rewrite(originalUrl).toString();
        }
        Log.d(TAG,  "Original URL: " + originalUrl);

        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            pageTitle = bundle.getString("title");
            pageContent = bundle.getString("content");
        }

        // Because && binds tighter than ||, the bar shows either when the handler name contains
        // "showBrowserBar" or when the handler's showBrowserControls is set.
        showBrowserBar = handler != null && handler.getHandlerName() != null && handler.getHandlerName().contains(SHOW_BROWSER_BAR) || browserHandler.showBrowserControls;
    }

    /**
     * Overridable source of the explicit title. Both updatePageTitle and onPageFinished consult
     * it.
     */
    protected String currentPageTitle() {
        return pageTitle;
    }

    /**
     * Order matters here. Handler data is read first so that modifiers can then switch the bar on,
     * the title and listeners are set before loading, and history is reset only when a load
     * actually started.
     */
    @Override
    public void initializeContent() {
        super.initializeContent();

        getHandlerData();

        setupModifiers();

        updatePageTitle();

        setupListeners();

        updateInternalBrowser();

        boolean didNavigate = loadContent();
        if(didNavigate) {
            history.clear();
            historyIndex = 0;
            addToHistory(originalUrl);
        }
    }

    /**
     * Returns true only when it started a navigation, and callers use that to decide whether to
     * touch history. The branches are tried in order: inline content, then a saved archive not yet
     * shown, then a skip when the page is already loaded, then a live load.
     */
    private boolean loadContent() {
        if (webView == null) {
            return false;
        }
        // Null when no archive is stored for the current key, which rules out both cache branches
        // below.
        String cachePath = webArchiveDiskCache.getArchivePath(currentCacheUrl);
        // is pageContent passed via intent
        if (TextUtils.isNotEmpty(pageContent)) {
            // Base64 in a data URL avoids escaping the HTML. On Android the platform default
            // charset used by getBytes is UTF-8, which matches the declared charset.
            String data = String.format("data:text/html;charset=utf-8;base64,%s", Base64.encodeToString(pageContent.getBytes(), Base64.DEFAULT));
            webView.loadUrl(data);
            showContent();
        }
        // load the cached archive first when one is available
        else if (handler.enableCache && !webArchiveLoadComplete && cachePath != null) {
            // Shows the archive first. onPageFinished then sets webArchiveLoadComplete and calls
            // back in here for the live page when online.
            webView.loadUrl(cachePath);
            showContent();
        }
        // initial load has already been completed and neither an error nor auth occurred
        else if (initialLoadComplete && !isErrorActive && !needsReloadForAuth && webView.getUrl() != null) {
            // Returning false keeps the caller from adding a duplicate history entry for a page
            // that is already loaded.
            return false;
        }
        // perform load of normal url
        else {
            // Both flags are cleared before a fresh attempt, because this live load is the retry
            // they asked for.
            isErrorActive = false;
            needsReloadForAuth = false;
            if (UrlUtils.isNullOrEmpty(originalUrl)) {
                webView.loadUrl(originalUrl);
            } else {
                // When offline there is no point requesting the page. A shown archive stays on
                // screen, and otherwise the error view appears.
                boolean isNetworkConnected = NetworkUtils.instance.isConnected();
                if (!isNetworkConnected) {
                    // the cached archive stays shown when no network is available
                    if (handler.enableCache && cachePath != null) {
                        // The archive was already loaded by the earlier branch on a previous pass,
                        // so it stays visible.
                        return false;
                    }

                    showError();
                    return false;
                }

                Log.i(TAG, "Loading url in webView: " + originalUrl);
                // Any extra request headers, such as auth, come from the handler's connection
                // options. With no handler the URL loads without extra headers.
                Map<String, String> headers = null;
                if (handler != null) {
                    headers = HttpUtils.toHeaders(handler.getHttpURLConnectionOptions());
                }
                webView.loadUrl(originalUrl, headers);
            }
        }
        return true;
    }

    // endregion


    // region URL Launching
    
    protected boolean didLaunchNatively(String url) {
        // The first matcher that returns true wins, and most matchers act as they match, so order
        // decides behaviour. For example, a custom internalBrowser URL whose text contains ".mp4"
        // is opened by the video matcher before the internal-browser matcher ever sees it.
        return launchedMP3(url)
                || launchedMP4(url)
                || launched3GP(url)
                || launchedChromeIntent(url)
                || launchedTelephoneHandler(url)
                || launchedEmailHandler(url)
                || launchedPDFHandler(url)
                || launchedInternalBrowserHandler(url)
                || launchedHandler(url)
                || launchedYouTubeUrl(url)
                || launchedSapURI(url)
                || launchedCallbackUri(url)
                || launchedMailToScheme(url)
                || launchedSmsScheme(url)
                || launchedTelScheme(url);
    }

    protected String getParameterValue(String inUrl, String pattern, String defaultValue) {
        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(inUrl);
        if (matcher.matches()) {
            if (matcher.groupCount() > 0) {
                return matcher.group(1);
            }
        }
        return defaultValue;
    }

    private void launchUsingNativeIntent(String inUrl, String inType) {
        if (!isActivityContextAlive()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(inUrl), inType);
        getActivity().startActivity(intent);
    }

    private boolean getBooleanParameterValue(String inUrl, String pattern, boolean defaultValue) {
        // The default is turned into text so it can flow through the same parse as a matched
        // value. For example, a default of true passes "1" through and parses back to true.
        int defaultAsInt = defaultValue ? 1 : 0;
        try {
            String value = getParameterValue(inUrl, pattern, String.valueOf(defaultAsInt));
            return Integer.parseInt(value) != 0;
        } catch (NumberFormatException ex) {
            Log.e(TAG, ex.toString());
        }
        return defaultValue;
    }

    private boolean getIsInterceptingBackParameter(String inUrl) {
        // The field's current value is the default, so a URL without the parameter keeps the
        // earlier setting. The same holds for the other boolean parameter readers.
        return getBooleanParameterValue(inUrl, ".+interceptBackButton=([0-1])&*.*", isInterceptingBack);
    }

    private boolean getShowBrowserBarParameter(String inUrl) {
        return getBooleanParameterValue(inUrl, ".+showBrowserBar=([0-1])&*.*", showBrowserBar);
    }

    private boolean getClickOpensExternalBrowserParameter(String inUrl) {
        return getBooleanParameterValue(inUrl, ".+clickOpensExternalBrowser=([0-1])&*.*", clickOpensExternalBrowser);
    }

    private boolean getHideNavBarParameter(String inUrl) {
        return getBooleanParameterValue(inUrl, ".+hideNavBar=([0-1])&*.*", hideNavBar);
    }

    private String getLinkParameter(String inUrl) {
        // The class [.[^&]] matches any character except '&', so the value stops at the next
        // parameter. For example, "...?link=https%3A%2F%2Fa.org&title=Hi" gives
        // "https%3A%2F%2Fa.org", still encoded. When there is no link the result is about:blank,
        // which launchLink ignores.
        return getParameterValue(inUrl, ".+link=([.[^&]]+)&*.*", WEBVIEW_BLANK);
    }

    private String getTitleParameter(String inUrl) {
        // The matched value is URL-decoded, so "Our+Events" becomes "Our Events". A missing title
        // gives an empty string.
        return URLDecoder.decode(getParameterValue(inUrl, ".+title=([.[^&]]+)&*.*", ""));
    }

    private boolean getCloseParameter(String inUrl) {
        return getBooleanParameterValue(inUrl, ".+close=([0-1])&*.*", false);
    }

    /**
     * The name and navigation method are both set to listItemName's caller-chosen value, and each
     * extra is copied onto the new item's handler.
     */
    private NavigationItem createNavigationItem(String listItemName, String navMethod, String resource, HashMap<String, String> extras) {

        NavigationItem navItem = new NavigationItem(false);
        navItem.setName(listItemName);
        navItem.setNavigationHandler(NavigationHandler.CreateHandler(navMethod, resource));

        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                navItem.getNavigationHandler().setExtra(entry.getKey(), entry.getValue());
            }
        }

        return navItem;
    }

    /**
     * Only runs when a subclass supplies a callback class. The last path segment is read as
     * URL-safe Base64 JSON, so a URI with no segment is not consumed, and a segment that fails to
     * decode or parse still reaches handleCallbackWithContent with null.
     */
    private boolean launchedCallbackUri(String url) {
        Uri uri = Uri.parse(url);
        Class callbackClassType = getCallbackClass(uri);
        if (callbackClassType != null) {
            String encodedPath = uri.getLastPathSegment();
            if (TextUtils.isEmpty(encodedPath)) {
                return false;
            }

            BrowserHandler.CallbackContent content = null;
            try {
                byte[] data = Base64.decode(encodedPath, Base64.URL_SAFE);
                String decodedPath = new String(data);

                content = (BrowserHandler.CallbackContent) new GsonBuilder().create().fromJson(decodedPath, callbackClassType);
            }
            catch(Exception e) {
                // ignore parsing errors
            }

            return handleCallbackWithContent(content);
        }

        return false;
    }

    private boolean launchedChromeIntent(String url) {
        String browser_fallback_url = null;
        Pattern pattern = Pattern.compile("intent://(.+);S.browser_fallback_url=(.+?);(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if(matcher.matches() && matcher.groupCount() >= 2) {
            browser_fallback_url = URLDecoder.decode(matcher.group(2));
        }

        boolean launchedChromeIntent = (browser_fallback_url != null);
        if(launchedChromeIntent && !browser_fallback_url.equals(webView.getUrl())) {
            webView.loadUrl(browser_fallback_url);
        }
        return launchedChromeIntent;
    }

    /**
     * Accepts only digits after number=. For example, "...://phone?number=5551234" dials
     * "5551234". The URL is claimed even without a live activity, so the WebView never tries to
     * load it.
     */
    private boolean launchedTelephoneHandler(String url) {
        Pattern phonePattern = Pattern.compile("lanmetra://phone\\?number=[0-9]+", Pattern.CASE_INSENSITIVE);
        if (phonePattern.matcher(url).matches()) {
            if (!isActivityContextAlive()) {
                return true;
            }
            else {
                url = url.replace("lanmetra://phone?number=", "");
                IntentUtils.dial(getActivity(), url);
            }
            return true;
        }

        return false;
    }

    /**
     * Builds a send intent from the mailto fields, with CC wrapped in an array only when present.
     * Without a context it returns false and the remaining matchers still run.
     */
    private boolean launchedMailToScheme(String url) {
        boolean isMailto = url.startsWith("mailto:");
        if(isMailto) {
            MailTo mailTo = MailTo.parse(url);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
            i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
            i.putExtra(Intent.EXTRA_CC, mailTo.getCc() != null ? new String[]{mailTo.getCc()} : null);
            i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

            Context context = getContext();
            if(context != null) {
                context.startActivity(i);

                return true;
            }
        }

        return false;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call.
     */
    private boolean launchedTelScheme(String url) {
        boolean isTel = url.startsWith("tel:");
        if(isTel) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

            Context context = getContext();
            if(context != null) {
                context.startActivity(intent);

                return true;
            }
        }

        return false;
    }

    /**
     * ACTION_SENDTO with the sms: URI opens a messaging app addressed to that number.
     */
    private boolean launchedSmsScheme(String url) {
        boolean isSms = url.startsWith("sms:");
        if(isSms) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

            Context context = getContext();
            if(context != null) {
                context.startActivity(intent);

                return true;
            }
        }

        return false;
    }

    private boolean launchedEmailHandler(String url) {
        Pattern emailPattern = Pattern.compile("lanmetra://email\\?subject=(.+)&address=(.+@.+\\..+)&body=(.+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = emailPattern.matcher(url);

        if(matcher.matches()){
            Intent emailIntent = new Intent(Intent.ACTION_SEND);

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { URLDecoder.decode(matcher.group(2)) });
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, URLDecoder.decode(matcher.group(1)));
            emailIntent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(matcher.group(3)));
            emailIntent.setType("plain/text");

            String chooserLabel = getString(R.string.email_chooser);

            if (isActivityContextAlive()) {
                getActivity().startActivity(Intent.createChooser(emailIntent, chooserLabel));
            }

            return true;
        }

        return false;
    }

    private boolean launchedHandler(String url) {
        Pattern pattern = Pattern.compile("lanmetra://([a-zA-Z 0-9]+)\\?link=([.[^&]]+)&?(.*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);

        if (matcher.matches()) {
            if (!isActivityContextAlive()) {
                return true;
            }

            String handlerName = matcher.group(1);
            String link = URLDecoder.decode(matcher.group(2));

            NavigationItem navItem = createNavigationItem(handlerName, handlerName, link, getHashMapFromUrlParameters(matcher.group(3)));

            NavigationHandler.loadHandler(TAG, navItem.getNavigationHandler(), getActivity());

            return true;
        }

        return false;
    }

    /**
     * Splits on '&' and then on '='. A key without '=' maps to "", a later duplicate key replaces
     * an earlier one, and values are not URL-decoded. For "a=b=c" only "b" is kept, and null or
     * empty input gives an empty map.
     */
    private HashMap<String, String> getHashMapFromUrlParameters(String urlParameters) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (TextUtils.isNullOrEmpty(urlParameters)) {
            return map;
        }

        String[] params = urlParameters.split("&");

        for (int i = 0; i < params.length; i++) {
            String[] keyValue = params[i].split("=");
            map.put(keyValue[0] , keyValue.length > 1 ? keyValue[1] : "");
        }

        return map;
    }

    /**
     * A close=1 parameter finishes the activity before anything else runs. Otherwise the nav bar,
     * browser bar, external-click and back-interception settings are updated from the URL, and the
     * link is opened as a new handler.
     */
    private boolean launchedInternalBrowserHandler(String url) {
        Pattern pattern = Pattern.compile("lanmetra://internalBrowser\\?(.*)", Pattern.CASE_INSENSITIVE);
        if (!pattern.matcher(url).matches()) {
            return false;
        }

        if (!isActivityContextAlive()) {
            return true;
        }

        boolean close = getCloseParameter(url);
        if (close) {
            getActivity().finish();
            return true;
        }

        String link = getLinkParameter(url);
        hideNavBar = getHideNavBarParameter(url);
        boolean showFinalNavBar = !hideNavBar;
        // The bar is only themed and toggled when its wanted visibility differs from what is
        // showing. It is themed before show, and recoloured black on white before hide.
        if(showFinalNavBar != ((AppCompatActivity) getActivity()).getSupportActionBar().isShowing()) {
            if (showFinalNavBar) {
                getThemeBuilderForTopBar().build();
                ((AppCompatActivity) getActivity()).getSupportActionBar().show();
            }
            else {
                getThemeBuilderForTopBar()
                        .setBackgroundOverride(null)
                        .setBackgroundColor(Color.BLACK)
                        .setForegroundColor(Color.WHITE)
                        .build();
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        }
        showBrowserBar = getShowBrowserBarParameter(url);
        clickOpensExternalBrowser = getClickOpensExternalBrowserParameter(url);
        isInterceptingBack = getIsInterceptingBackParameter(url);
        String title = getTitleParameter(url);

        updateInternalBrowser(title);
        launchLink(link);

        return true;
    }

    /**
     * Any URL in the vnd.youtube scheme is handed to the system as a view intent. The URL is
     * consumed even when no activity is alive.
     */
    private boolean launchedYouTubeUrl(String url) {
        Pattern youtubeUrlPattern = Pattern.compile("vnd.youtube:([^\\?]+)?.*", Pattern.CASE_INSENSITIVE);
        if(youtubeUrlPattern.matcher(url).matches()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if(isActivityContextAlive()) {
                getActivity().startActivity(intent);
            }
            return true;
        }

        return false;
    }

    /**
     * When the SAP item turns out to be an internal BrowserHandler with a content URI, this
     * fragment adopts it and reloads in place, appending to history. Any other NavigationHandler
     * navigates on its own.
     */
    private boolean launchedSapURI(String url) {
        Uri uri = Uri.parse(url);
        if(HttpUtils.isSapUri(uri) || HttpUtils.isSapLink(uri)) {
            BaseHandler handler = BaseHandler.createSapActionItem(uri);
            if(handler != null) {
                if(handler instanceof BrowserHandler) {
                    BrowserHandler browserItem = (BrowserHandler)handler;
                    if(browserItem.style == BrowserHandler.BrowserStyle.Internal
                            && browserItem.contentUri != null) {
                        this.handler = browserItem;
                        browserItem.setFragment(this);

                        // Re-reads the URL, extras and bar flag from the adopted handler. The two
                        // load flags are then cleared so that loadContent reaches the archive or
                        // network branch and does not hit the already-loaded skip.
                        getHandlerData();

                        initialLoadComplete = false;
                        webArchiveLoadComplete = false;

                        pageUrl = originalUrl;
                        if (!UrlUtils.isNullOrEmpty(pageUrl)) {
                            // This overwrites the key set in getHandlerData with the possibly
                            // rewritten originalUrl.
                            currentCacheUrl = originalUrl;
                        }

                        boolean didNavigate = loadContent();
                        if(didNavigate) {
                            addToHistory(originalUrl);
                        }

                        return true;
                    }
                }

                if(handler instanceof NavigationHandler) {
                    if(isActivityContextAlive()) {
                        NavigationHandler navHandler = (NavigationHandler)handler;
                        navHandler.navigate(getActivity());
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private boolean launchedPDFHandler(String url) {
        Uri uri = Uri.parse(url);
        // NavigationHandler.isPDF decides the match. The URL is then opened through the "pdf"
        // handler.
        if (NavigationHandler.isPDF(uri)) {
            if (isActivityContextAlive()) {
                NavigationHandler.navigate("pdf", url, getActivity());
            }
            return true;
        }
        return false;
    }

    private boolean launchedMP4(String inUrl) {
        if (inUrl.contains(".mp4")) {
            launchUsingNativeIntent(inUrl, "video/mp4");
            return true;
        }
        return false;
    }

    private boolean launched3GP(String inUrl) {
        if (inUrl.contains(".3gp")) {
            launchUsingNativeIntent(inUrl, "video/3gp");
            return true;
        }
        return false;
    }

    private boolean launchedMP3(String inUrl) {
        if (inUrl.contains(".mp3")) {
            launchUsingNativeIntent(inUrl, "audio/mp3");
            return true;
        }
        return false;
    }

    private void launchLink(String inLink) {
        // The link arrives still encoded from getLinkParameter and is decoded once here. An empty
        // link or the about:blank default opens nothing.
        String url = URLDecoder.decode(inLink);
        if (!TextUtils.isNullOrEmpty(url) && !url.toLowerCase().equals(WEBVIEW_BLANK)) {
            // clickOpensExternalBrowser, read from the same URL just before, picks the external or
            // internal browser handler for the link.
            String linkTarget = clickOpensExternalBrowser ? "externalBrowser" : "internalBrowser";
            NavigationItem navItem = createNavigationItem(linkTarget, linkTarget, url, null);

            if (isActivityContextAlive()) {
                NavigationHandler.loadHandler(TAG, navItem.getNavigationHandler(), getActivity());
            }
        }
    }

    // endregion


    // region WebView

    protected WebView getWebView() {
        return webView;
    }

    /**
     * Only a change of URL counts. A new non-empty URL clears hasAttemptedAuthRefresh on the
     * handler, so that page gets its own auth refresh attempt.
     */
    private void updatePageUrl(String url) {
        if (!StringUtils.equals(pageUrl, url)) {
            pageUrl = url;
            if (!UrlUtils.isNullOrEmpty(pageUrl)) {
                if (handler != null) {
                    // reset auth boolean so we try auth for the new url
                    handler.hasAttemptedAuthRefresh = false;
                }
            }
        }
    }

    /**
     * Setup WebView configuration, and set custom clients pass through the
     * appropriate callbacks
     */
    protected void setupWebView() {
        // Runs once per WebView. onCreateView calls it only on first inflation, and the null check
        // keeps a second call from re-wiring clients.
        if (webView == null) {
            // Remote debugging of web contents is a process-wide switch and is turned on only when
            // the app is built debuggable.
            if (0 != (TheChurchApp.getInstance().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
            webView = contentRootView.findViewById(R.id.browser_webview);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            webView.setWebViewClient(createWebViewClient());

            // The WebView holds its clients, so they reach the fragment through a weak reference
            // rather than holding it alive.
            WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);
            webView.setWebChromeClient(new WebChromeClient() {
                private ConstraintLayout getFullscreenViewHolder() {
                    BrowserFragment fragment = fragmentRef.get();
                    View root = fragment != null && fragment.contentRootView != null ? fragment.contentRootView : null;
                    return root != null ? root.findViewById(R.id.browser_fullscreen_view_holder) : null;
                }

                private void setFullscreenCallback(CustomViewCallback callback) {
                    BrowserFragment fragment = fragmentRef.get();
                    if(fragment != null) {
                        fragment.fullscreenCallback = callback;
                    }
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // JavaScript errors are sent to analytics and consumed, because returning true
                    // suppresses default console logging. Other levels fall through to the default
                    // handling.
                    if(consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        String error = consoleMessage.message();

                        Analytics.instance.logEvent("javascript_error", new HashMap<String, Object>() {{
                            put("error_js_exception", error);
                            put("context", getClass().toString());
                        }});

                        return true;
                    }

                    return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public void onHideCustomView() {
                    // Empties the fullscreen holder and passes true to setFullscreen. That call
                    // anchors the window fitter below the toolbar and forgets the callback.
                    super.onHideCustomView();

                    ViewGroup fullscreenContainer = getFullscreenViewHolder();
                    if(fullscreenContainer != null) {
                        fullscreenContainer.removeAllViews();

                        setFullscreen(true);
                        setFullscreenCallback(null);
                    }
                }

                // The value goes straight to setImmersiveMode and setToolbarVisible. True anchors
                // the window fitter below the toolbar container, and false pins it to the parent
                // top. It does nothing unless the root view's context is a
                // FullscreenFragmentActivity.
                private void setFullscreen(boolean value) {
                    BrowserFragment fragment = fragmentRef.get();
                    View root = fragment != null && fragment.contentRootView != null ? fragment.contentRootView : null;
                    Context context = root != null ? root.getContext() : null;
                    if(context instanceof FullscreenFragmentActivity) {
                        FullscreenFragmentActivity activity = (FullscreenFragmentActivity)context;
                        activity.setImmersiveMode(value);
                        activity.setToolbarVisible(value);

                        ConstraintLayout windowFitter = activity.findViewById(R.id.fragment_container_window_fitter);
                        ConstraintLayout.LayoutParams windowFitterLayoutParams = windowFitter != null && windowFitter.getLayoutParams() instanceof ConstraintLayout.LayoutParams ? (ConstraintLayout.LayoutParams)windowFitter.getLayoutParams() : null;
                        if(windowFitterLayoutParams != null) {
                            if(value) {
                                windowFitterLayoutParams.topToBottom = R.id.toolbar_container;
                                windowFitterLayoutParams.topToTop = ConstraintSet.UNSET;
                            }
                            else {
                                windowFitterLayoutParams.topToBottom = ConstraintSet.UNSET;
                                windowFitterLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                            }
                            windowFitter.setLayoutParams(windowFitterLayoutParams);
                        }
                    }
                }

                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Centres the page's custom view in the holder and stores the callback so the
                    // back key can close it. With no holder, the view is not added and nothing is
                    // stored.
                    super.onShowCustomView(view, callback);

                    ViewGroup fullscreenContainer = getFullscreenViewHolder();
                    if(fullscreenContainer != null) {
                        fullscreenContainer.removeAllViews();

                        setFullscreen(false);

                        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                                ConstraintLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                        layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                        layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                        layoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                        fullscreenContainer.addView(view, layoutParams);

                        setFullscreenCallback(callback);
                    }
                }

                // File chooser implementation
                @Override
                public boolean onShowFileChooser(
                        WebView webView, ValueCallback<Uri[]> filePathCallback,
                        FileChooserParams fileChooserParams) {
                    // Any earlier pending request is answered with null before the new callback
                    // replaces it, so the earlier one never waits forever.
                    if (uploadMessage != null) {
                        uploadMessage.onReceiveValue(null);
                        uploadMessage = null;
                    }

                    uploadMessage = filePathCallback;

                    Intent intent = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        intent = fileChooserParams.createIntent();
                    }
                    try {
                        // The picked files come back through onActivityResult under
                        // REQUEST_SELECT_FILE. When no activity can handle the intent, the
                        // callback is dropped and false tells the WebView no chooser is showing.
                        startActivityForResult(intent, REQUEST_SELECT_FILE);
                    } catch (ActivityNotFoundException e) {
                        uploadMessage = null;
                        return false;
                    }

                    return true;
                }
            });

            // JavaScript and DOM storage are enabled for the pages. Zoom works by pinch with the
            // on-screen zoom buttons hidden.
            WebSettings webSettings = webView.getSettings();
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setDomStorageEnabled(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSupportZoom(true);
            // This forces the rendered html in the webView to be more device friendly
            webSettings.setUseWideViewPort(true);

            // Lets this WebView load file-scheme URLs.
            webSettings.setAllowFileAccess(true);

            webView.requestFocus(View.FOCUS_DOWN);

            // Built last so it wraps the fully configured WebView, using whatever delegate the
            // subclass supplies.
            jsManagerCompat = new JsManagerCompat(getWebView(), getJSManagerCompatDelegate());
        }
    }

    /**
     * Receives HTTP error responses only. Subframe errors are ignored, and so is any error when an
     * archive exists for the key, since the archive is what the user sees.
     */
    private void onReceivedError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        if (handler == null) {
            return;
        }

        // only concerned with error in main frame
        if (!request.isForMainFrame()) {
            return;
        }

        String cachePath = webArchiveDiskCache.getArchivePath(currentCacheUrl);
        boolean canShowArchive = handler.enableCache && cachePath != null;
        if (canShowArchive) {
            return;
        }

        // handle auth / bad response
        int statusCode = errorResponse.getStatusCode();
        boolean hasHttpAuthError = HttpUtils.isAuthError(statusCode);
        if (hasHttpAuthError) {
            setNeedsReloadForAuth();

            Map<String, String> responseHeaders = errorResponse.getResponseHeaders();
            boolean hasAuthenticated = handler.handleAuthErrorResponse(responseHeaders);
            String contentLengthStr = StringUtils.getHeaderValue("Content-Length", responseHeaders);
            int contentLength = UriUtils.getContentLength(TAG, contentLengthStr);
            if (!(contentLength > 5 && hasAuthenticated)) {
                setErrorActive(BaseHandler.LoadFailure.AUTH_FAILED);
            }
        }
        else if (handler.isValidatingAuth) {
            setNeedsReloadForAuth();
        }
        else if (isActivityContextAlive()) {
            if (statusCode == WebViewClient.ERROR_HOST_LOOKUP) {
                setErrorActive(BaseHandler.LoadFailure.NONE);
                return;
            }

            // Other failures show a short toast with the server's reason phrase and leave the page
            // as it is.
            String message = errorResponse.getReasonPhrase();
            String url = request.getUrl().toString();
            Log.e(TAG, String.format(Locale.US, "Loading page: %s failed with error code: %d. %s", url, statusCode, message));
            String title = getActivity().getString(R.string.error_sorry);
            Toast.makeText(getActivity(), title + " " + message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returning true stops the WebView from loading the URL. Every custom-scheme URL is claimed
     * even when no matcher acted on it.
     */
    protected boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        boolean didLaunchNatively = didLaunchNatively(url);
        boolean isLanmetraUrl = isLanmetraURI(url);
        boolean didCatch = didLaunchNatively || isLanmetraUrl;

        boolean isMainFrame = request.isForMainFrame();

        // Unclaimed main-frame URLs update pageUrl. A link the user actually tapped also becomes
        // the new originalUrl and cache key and goes through loadContent, so handler headers,
        // archive lookup and history apply to it.
        if (!didCatch && isMainFrame) {
            updatePageUrl(url);

            boolean hasGesture = request.hasGesture();
            if (hasGesture && !UrlUtils.isNullOrEmpty(url)) {
                originalUrl = url;
                currentCacheUrl = originalUrl;
                initialLoadComplete = false;
                webArchiveLoadComplete = false;
                boolean didNavigate = loadContent();
                if(didNavigate) {
                    addToHistory(originalUrl);
                }
            }
        }

        return didCatch;
    }

    protected void onPageStarted(WebView view, String url) {
        updatePageUrl(url);
    }

    /**
     * Runs at least twice for a URL with an archive. The first pass finishes the archive and
     * starts the live load, and the second pass marks the load complete and saves a new archive.
     */
    protected void onPageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished()");

        // The WebView's document title is used only when no explicit title exists and titles are
        // not suppressed. It is skipped when it is about:blank or parses as a URI whose host
        // contains the same word as the app's custom scheme.
        if (TextUtils.isEmpty(currentPageTitle())) {
            if(!suppressWebViewTitle) {
                String title = view.getTitle();

                Uri uri = UriUtils.parseUri(TAG, title);

                boolean isBlankTitle = StringUtils.equals(title, WEBVIEW_BLANK);
                boolean isLanmetraTitle = uri != null && uri.getHost() != null && uri.getHost().contains("lanmetra");
                if(!isBlankTitle && !isLanmetraTitle) {
                    setTitle(title);
                }
            }
        }

        showContent();

        refreshToolbar();

        view.requestFocus(View.FOCUS_DOWN);

        String cachePath = webArchiveDiskCache.getArchivePath(currentCacheUrl);
        boolean hasCachedPageForUrl = handler.enableCache && cachePath != null;

        boolean isNetworkConnected = NetworkUtils.instance.isConnected();
        // For example, with an archive and a connection, the first finish sets
        // webArchiveLoadComplete and calls loadContent, which now skips to the network branch.
        // When offline, the archive stays and initialLoadComplete remains false.
        if (!webArchiveLoadComplete && hasCachedPageForUrl) {
            webArchiveLoadComplete = true;
            if (isNetworkConnected) {
                loadContent();
            }
        }
        else {
            initialLoadComplete = true;
            // webview can load the cached archive file, so make sure we dont save it again
            if (handler.enableCache && isNetworkConnected && url != null && !UrlUtils.isNullOrEmpty(url) && !WEBVIEW_BLANK.equalsIgnoreCase(url)) {
                webArchiveDiskCache.saveArchive(webView, currentCacheUrl);
            }
        }
    }

    /**
     * Builds the client that forwards each event to the fragment's overridable methods through a
     * weak reference. Once the fragment is gone, each callback returns early, and
     * shouldOverrideUrlLoading returns false.
     */
    private WebViewClient createWebViewClient() {
        WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);

        return new WebViewClient() {
            @Override
            public void onPageFinished(@NonNull WebView webView, @NonNull String url) {
                BrowserFragment fragment = fragmentRef.get(); if(fragment == null) { return; }
                fragment.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                BrowserFragment fragment = fragmentRef.get(); if(fragment == null) { return; }
                fragment.onPageStarted(webView, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler handler, String host, String realm) {
                BrowserFragment fragment = fragmentRef.get(); if(fragment == null) { return; }
                fragment.onReceivedHttpAuthRequest(webView, handler, host, realm);
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only HTTP error responses reach onReceivedError here. Connection-level failures
                // keep the WebViewClient defaults.
                BrowserFragment fragment = fragmentRef.get(); if(fragment == null) { return; }
                fragment.onReceivedError(webView, request, errorResponse);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled, so such a page does not load. This path
                // is not forwarded to the fragment.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                BrowserFragment fragment = fragmentRef.get(); if(fragment == null) { return false; }
                return fragment.shouldOverrideUrlLoading(webView, request);
            }
        };
    }

    private boolean isLanmetraURI(String uri) {
        // Case-insensitive, so any URL in the app's custom scheme counts whatever its host.
        Pattern lanmetraLinkPattern = Pattern.compile("lanmetra://(.*)", Pattern.CASE_INSENSITIVE);
        return lanmetraLinkPattern.matcher(uri).matches();
    }

    private boolean webViewCanGoBack() {
        // Reads the fragment's own history list rather than the WebView's, which setErrorActive
        // may clear.
        return history.size() > 1 && historyIndex > 0;
    }

    private boolean webViewCanGoForward() {
        return history.size() > 0 && historyIndex < (history.size() - 1);
    }

    /**
     * Points both the URL and the cache key at the previous entry and clears the load flags so
     * loadContent really loads. The index moves only when a load started; for example, when
     * offline with no archive the error view shows and the index stays.
     */
    private void webViewGoBack() {
        if (history.size() > 1 && historyIndex > 0) {
            currentCacheUrl = originalUrl = history.get(historyIndex - 1);
            initialLoadComplete = false;
            webArchiveLoadComplete = false;
            boolean didNavigate = loadContent();
            if(didNavigate) {
                historyIndex--;
            }
        }
    }

    /**
     * Mirrors webViewGoBack, one step forward.
     */
    private void webViewGoForward() {
        if (history.size() > 1 && historyIndex < (history.size() - 1)) {
            currentCacheUrl = originalUrl = history.get(historyIndex + 1);
            initialLoadComplete = false;
            webArchiveLoadComplete = false;
            boolean didNavigate = loadContent();
            if(didNavigate) {
                historyIndex++;
            }
        }
    }

    /**
     * Empty or null URLs are ignored. For example, with [A,B,C] at index 0, adding B just moves to
     * index 1, while adding D at index 1 drops C and gives [A,B,D] at index 2.
     */
    private void addToHistory(String url) {
        if(url != null && !url.isEmpty()) {
            if(history.isEmpty()) {
                history.add(url);
                historyIndex = 0;
            }
            else if(historyIndex >= 0 && historyIndex < (history.size() - 1) && url.equals(history.get(historyIndex + 1))) {
                // moving forward in the history already, just increment the index
                historyIndex++;
            }
            else {
                // clear out future history on webView navigation
                history.subList(historyIndex + 1, history.size()).clear();

                history.add(url);
                historyIndex = history.size() - 1;
            }
        }
    }

    // endregion


    // region Display State

    @Override
    public void showLoading() {
        // The loading view appears only when no archive is on screen, the device is online, and
        // either the first load is still pending or an error is being retried.
        String cachePath = webArchiveDiskCache.getArchivePath(currentCacheUrl);
        boolean hasCachedPageForUrl = handler.enableCache && cachePath != null;
        boolean isNetworkConnected = NetworkUtils.instance.isConnected();
        if (!hasCachedPageForUrl && isNetworkConnected && (!initialLoadComplete || isErrorActive)) {
            super.showLoading();
        }
    }
    
    @Override
    public void showContent() {
        // While an error is active, page-finished callbacks must not hide the error view behind
        // content.
        if (!isErrorActive) {
            super.showContent();
        }
    }

    /**
     * Clears only the WebView's internal history. The fragment's own list and index are kept, and
     * the handler is told which failure occurred.
     */
    private void setErrorActive(BaseHandler.LoadFailure errorType) {
        isErrorActive = true;
        webView.clearHistory();
        if (handler != null) {
            handler.loadDataFailed(errorType);
        }
    }

    /**
     * Enables the back and forward buttons from the fragment's own history. It is called after
     * page loads, touches and button clicks.
     */
    protected void refreshToolbar() {
        if(contentRootView == null) {
            return;
        }

        ImageButton backButton = contentRootView.findViewById(R.id.browser_back);
        ImageButton forwardButton = contentRootView.findViewById(R.id.browser_forward);

        if (backButton != null) {
            backButton.setEnabled(webViewCanGoBack());
        }

        if (forwardButton != null) {
            forwardButton.setEnabled(webViewCanGoForward());
        }
    }

    // endregion


    // region Toolbar
    private void removeListeners() {
        // Releases the gesture manager and detaches the button listeners. It is called from
        // onDestroy.
        if(gestureManager != null) {
            gestureManager.release();
        }
        gestureManager = null;

        View browserBar = findViewById(R.id.browser_bar);
        if (browserBar == null) {
            return;
        }

        ImageButton backButton = browserBar.findViewById(R.id.browser_back);
        ImageButton forwardButton = browserBar.findViewById(R.id.browser_forward);
        ImageButton refreshButton = browserBar.findViewById(R.id.browser_refresh);
        ImageButton actionsButton = browserBar.findViewById(R.id.browser_actions);

        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(null);
        }
        if (refreshButton != null) {
            refreshButton.setOnClickListener(null);
        }
        if (actionsButton != null) {
            actionsButton.setOnClickListener(null);
        }
    }

    /**
     * Setup the event listeners for the back and forward toolbar buttons
     */
    protected void setupListeners() {
        // The gesture manager is bound to whatever webView holds at this point. A layout without
        // the browser bar gets gestures but no buttons.
        if (!isActivityContextAlive()) {
            return;
        }

        gestureManager = new GestureManager(getActivity(), webView, this);

        View browserBar = findViewById(R.id.browser_bar);
        if (browserBar == null) {
            return;
        }

        ImageButton backButton = browserBar.findViewById(R.id.browser_back);
        ImageButton forwardButton = browserBar.findViewById(R.id.browser_forward);
        ImageButton refreshButton = browserBar.findViewById(R.id.browser_refresh);
        ImageButton actionsButton = browserBar.findViewById(R.id.browser_actions);

        refreshToolbar();

        if (backButton != null) {
            backButton.setOnClickListener(getBackOnClickListener());
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(getForwardOnClickListener());
        }
        if (refreshButton != null) {
            refreshButton.setOnClickListener(getRefreshOnClickListener());
        }
        if (actionsButton != null) {
            actionsButton.setOnClickListener(getActionsOnClickListener());
        }
    }

    /**
     * The toolbar is refreshed right after because webViewGoBack changes historyIndex
     * synchronously when a load starts.
     */
    private View.OnClickListener getBackOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewGoBack();
                refreshToolbar();
            }
        };
    }

    private View.OnClickListener getForwardOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webViewGoForward();
                refreshToolbar();
            }
        };
    }

    private View.OnClickListener getRefreshOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reloads the WebView's current page directly, bypassing loadContent, its cache
                // branches and history.
                webView.reload();
            }
        };
    }

    private View.OnClickListener getActionsOnClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showActionsDialog();
            }
        };
    }

    protected void updateInternalBrowser() {
        updateInternalBrowser(null);
    }

    /**
     * Only the bar's visibility is applied here, shown when showBrowserBar is true and gone
     * otherwise.
     */
    private void updateInternalBrowser(String title) {
        View browserBar = findViewById(R.id.browser_bar);
        if (browserBar != null) {
            browserBar.setVisibility(showBrowserBar ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Public so callers outside the fragment can force the next loadContent to reload after auth
     * changes.
     */
    public void setNeedsReloadForAuth() {
        needsReloadForAuth = true;
    }

    /**
     * Sets up modifiers for this fragment from the "modifier" intent extra.
     */
    private void setupModifiers() {
        // The extra is split on whitespace and compared case-insensitively, so "hideNavBar
        // ShowBrowserBar" sets both flags. Modifiers can only switch flags on, and hideNavBar is
        // only recorded here.
        if (!isActivityContextAlive()) {
            return;
        }

        String modifierStr = getActivity().getIntent().getStringExtra("modifier");

        if ((modifierStr == null) || (modifierStr.equals(""))) {
            return;
        }
        String[] modifiers = modifierStr.split("\\s+");
        for (int i = 0; i < modifiers.length; i++) {
            String modifier = modifiers[i].toLowerCase();
            if (modifier.equals("hidenavbar")) {
                hideNavBar = true;
            } else if (modifier.equals(SHOW_BROWSER_BAR.toLowerCase())) {
                showBrowserBar = true;
            }
        }

        updateInternalBrowser();
    }

    /**
     * The explicit title is applied up front. An empty one is left for onPageFinished to fill from
     * the page.
     */
    public void updatePageTitle() {
        String title = currentPageTitle();
        if (TextUtils.isNotEmpty(title)) {
            setTitle(title);
        }
    }

    /**
     * Display an modal action dialog
     */
    private void showActionsDialog() {
        // Item 0 opens the WebView's current URL in an outside browser, and item 1 shares it with
        // the localized subject. Cancel does nothing.
        String[] items = new String[]{"Open in Browser", "Mail Link to this Page"};
        WeakReference<BrowserFragment> fragmentRef = new WeakReference<>(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Actions");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                BrowserFragment fragment = fragmentRef.get(); if(fragment == null) { return; } Context context = fragment.getActivity();

                switch (item) {
                    // Open in Browser
                    case 0:
                        IntentUtils.openInBrowser(context, fragment.webView.getUrl());
                        break;
                    // Mail Link
                    case 1:
                        String shareSubject = context.getString(R.string.email_share_subject);
                        IntentUtils.share(context, shareSubject, fragment.webView.getUrl());
                        break;
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    // endregion


    // region Life Cycle

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // From Lollipop on, only REQUEST_SELECT_FILE results are delivered. parseResult turns a
        // cancelled pick into null, and the callback is cleared so the next chooser starts fresh.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Shut down if uploadMessage is null
            if(uploadMessage == null) {
                return;
            }

            if (requestCode == REQUEST_SELECT_FILE) {
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        }
        else {
            if (requestCode == FILECHOOSER_RESULTCODE) {
                // Shut down if mUpload message is null
                if(mUploadMessage == null) {
                    return;
                }

                Uri result = null;
                // The older single-file path passes the picked URI only on RESULT_OK with data,
                // and null otherwise.
                if (intent != null && resultCode == Activity.RESULT_OK) {
                    result = intent.getData();
                }

                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }
        }
    }

    @Override
    public void onContentTouch(View view, MotionEvent event) {
        // Touches can follow in-page navigation, so the buttons are re-evaluated against the
        // history.
        refreshToolbar();
    }

    @Override
    public void onContentTapped() {

    }

    @Override
    public void onContentScrollVertical(boolean down) {

    }

    @Override
    public void onContentScrollFast() {

    }

    /**
     * Steps in order: leave a custom fullscreen view, then step back in the fragment's history.
     * When back interception is on, the activity is finished and the method falls through to the
     * last step, which loads a blank page and returns false so the host handles back.
     */
    @Override
    public boolean onBackKeyPressed() {
        // If there's a fullscreen view being shown, kill it.
        if (fullscreenCallback != null) {
            // Tells the WebView to leave its fullscreen view. The stored callback is then dropped.
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
            return true;
        }

        if (!closeIfInterceptingBack() && webViewCanGoBack()) {
            webViewGoBack();
            return true;
        }

        // Replacing the page before returning false unloads its content while the host finishes
        // handling the back press.
        webView.loadUrl(WEBVIEW_BLANK);
        return false;
    }

    private boolean closeIfInterceptingBack() {
        if (isInterceptingBack) {
            getActivity().finish();
            return true;
        }

        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // viewPort is null only on first creation. Later calls return the existing view without
        // re-theming or rebuilding the WebView.
        Log.i(TAG, "onCreateView()");

        // On initialization
        if (viewPort == null) {
            super.onCreateView(inflater, container, savedInstanceState);

            // Uses the bottom-bar theme palette, falling back to the light theme. The primary
            // colour paints the backgrounds, the block colour the divider, and the accent colour
            // tints the four buttons.
            ColorPalette locPalette = getThemeBuilderForBottomBar()
                    .setPaletteOverride(null)
                    .build();
            if (locPalette == null) {
                locPalette = DisplayOptions.getLightThemePalette();
            }
            int bg = locPalette.getPrimaryColor();
            int fg = locPalette.getPrimaryAccentColor();
            int block = locPalette.getBlockColor();
            setBackgroundColor(bg);

            View fragmentContainerView = getActivity().findViewById(R.id.fragment_container);
            if (fragmentContainerView != null) {
                fragmentContainerView.setBackgroundColor(bg);
            }

            View browserBarView = contentRootView.findViewById(R.id.browser_bar);
            if (browserBarView != null) {
                browserBarView.setBackgroundColor(bg);
            }
            View browserBarTopDivider = contentRootView.findViewById(R.id.browser_bar_top_divider);
            if (browserBarTopDivider != null) {
                browserBarTopDivider.setBackgroundColor(block);
            }

            ViewUtils.tintView(contentRootView.findViewById(R.id.browser_forward), fg);
            ViewUtils.tintView(contentRootView.findViewById(R.id.browser_back), fg);
            ViewUtils.tintView(contentRootView.findViewById(R.id.browser_refresh), fg);
            ViewUtils.tintView(contentRootView.findViewById(R.id.browser_actions), fg);

            // Setup the WebView
            setupWebView();
        }

        return viewPort;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (webView != null) {
            // After resuming the WebView, a pageshow event is dispatched through a javascript: URL
            // so page scripts can react to the return.
            webView.onResume();
            webView.loadUrl("javascript:dispatchEvent(new Event('pageshow'));");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (webView != null) {
            // Pauses the WebView along with the fragment.
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Tears down listeners and the JS bridge, drops the WebView reference and empties history,
        // so a new view starts from a clean stack.
        removeListeners();

        if (jsManagerCompat != null) {
            jsManagerCompat.close();
        }

        jsManagerCompat = null;
        webView = null;

        history.clear();
        historyIndex = 0;
    }

    @Override
    public int getSupportedOrientations() {
        // From Android P on, the user's rotation preference is followed, and earlier versions
        // rotate with the sensor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        else {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
    }

    // endregion
}
