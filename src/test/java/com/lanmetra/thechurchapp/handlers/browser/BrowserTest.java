/*
 * Robolectric tests of the in-app browser screen. Each test opens a browser handler's activity
 * through Screens, looks up the fragment and its WebView, and calls the WebView client callbacks
 * by hand, because no real page loads. The tests cover the loading and error views, the browser
 * bar's history buttons, routing of special links to other screens, the offline archive cache, the
 * auth refresh after a 401, back-key order and file chooser results. Every open replaces the
 * fields, so after a second open they refer to the new screen.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import static com.lanmetra.thechurchapp.Screens.app;
import static com.lanmetra.thechurchapp.Screens.idle;
import static com.lanmetra.thechurchapp.Screens.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.Screens;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    private static final String PAGE = "https://example.org/a.html";
    private static final String PAGE_B = "https://example.org/b.html";

    private ActivityController<Activity> controller;
    private Activity activity;
    private BrowserFragment fragment;
    private WebView webView;

    private void open(NavigationHandler handler) {
        controller = Screens.open(handler);
        found();
    }

    /**
     * Also called after recreate, when the activity, fragment and WebView are all new instances.
     */
    private void found() {
        activity = controller.get();
        fragment = (BrowserFragment) ((FullscreenFragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        webView = fragment.getWebView();
    }

    private BrowserHandler open(String name, String link) {
        // The cast holds only when the name creates a browser handler.
        BrowserHandler handler = (BrowserHandler) NavigationHandler.CreateHandler(name, link);
        open(handler);
        return handler;
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String loaded() {
        // The shadow records the last URL that was loaded, or null when nothing was loaded on this
        // WebView.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        // A null active network reads as offline, and that state lasts for the rest of the test,
        // through later opens too.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    private static WebResourceRequest request(String url, boolean gesture) {
        // A main-frame GET with no headers; the gesture flag tells a user's click apart from a
        // request the page makes by itself.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void clickLink(String url) {
        // An ordinary link must not be claimed by the client. Since no page really loads,
        // onPageFinished is then fired by hand to finish the navigation.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url, true)));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    private void httpError(int status, Map<String, String> headers) {
        // The error is always reported for PAGE; the headers argument lets a test attach a
        // Content-Length.
        shadowOf(webView).getWebViewClient().onReceivedHttpError(webView, request(PAGE, false),
                new WebResourceResponse("text/html", "utf-8", status, "Server Error", headers, null));
    }

    @Test
    public void startShowsTheLinkWithHeadersThenThePageTitle() {
        BrowserHandler handler = (BrowserHandler) NavigationHandler.CreateHandler("internalBrowser", PAGE);
        // A header added to the handler's options before the screen opens must reach the WebView's
        // first load, as the extra headers recorded by the shadow show.
        handler.getHttpURLConnectionOptions().put("X-App", "1");
        open(handler);
        assertTrue(app() instanceof TheChurchApp);
        assertEquals(fragment.getSupportedOrientations(), activity.getRequestedOrientation());
        assertEquals(PAGE, loaded());
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-App"));
        assertTrue(visible(R.id.handler_loading));
        // The loading view stays up until the client reports the page finished. After that the
        // title comes from the WebView, and without the modifier the browser bar stays hidden.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertEquals(webView.getTitle(), activity.getTitle().toString());
        assertFalse(visible(R.id.handler_loading));
        assertFalse(visible(R.id.browser_bar));

        // Recreating builds a new fragment whose WebView uses the new activity as its context, and
        // the loading view shows again until that page finishes.
        controller.recreate();
        found();
        assertSame(activity, webView.getContext());
        assertTrue(visible(R.id.handler_loading));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        assertFalse(visible(R.id.handler_loading));
    }

    @Test
    public void noLinkOrNoNetworkShowsTheError() {
        // With a null link the error view shows; with no network the error shows and nothing is
        // loaded at all.
        open("internalBrowser", null);
        assertTrue(visible(R.id.handler_error));
        setOnline(false);
        open("internalBrowser", PAGE);
        assertTrue(visible(R.id.handler_error));
        assertNull(loaded());
    }

    @Test
    public void browserBarGoesBackAndForwardThroughItsHistory() {
        open("internalBrowser showBrowserBar", PAGE);
        assertTrue(visible(R.id.browser_bar));
        View back = activity.findViewById(R.id.browser_back);
        View forward = activity.findViewById(R.id.browser_forward);
        // With a single history entry, back starts out disabled.
        assertFalse(back.isEnabled());
        clickLink(PAGE_B);
        assertEquals(PAGE_B, loaded());
        assertTrue(back.isEnabled());
        back.performClick();
        assertEquals(PAGE, loaded());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals(PAGE_B, loaded());
        back.performClick();
        // Following a new link after going back drops the forward history, so forward is disabled
        // again.
        clickLink("https://example.org/c.html");
        assertFalse(forward.isEnabled());
        activity.findViewById(R.id.browser_refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        activity.findViewById(R.id.browser_actions).performClick();
        // The first item of the actions dialog hands the current page to an outside viewer as
        // ACTION_VIEW.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void browserBarShownByModifierOrLinkParameter() {
        BrowserHandler handler = (BrowserHandler) NavigationHandler.CreateHandler("internalBrowser", PAGE);
        handler.setExtra("modifier", "showBrowserBar");
        open(handler);
        assertTrue(visible(R.id.browser_bar));
        open("internalBrowser", PAGE);
        // The app's own internalBrowser link is claimed, and it changes the open screen:
        // showBrowserBar=1 shows the bar, and hideNavBar=1 hides the action bar.
        assertTrue(fragment.didLaunchNatively("lanmetra://internalBrowser?showBrowserBar=1&hideNavBar=1"));
        assertTrue(visible(R.id.browser_bar));
        assertFalse(((FullscreenFragmentActivity) activity).getSupportActionBar().isShowing());
    }

    private Intent route(String url) {
        // The URL doubles as the failure message, so a link that is not claimed is named. Idling
        // first lets the started activity be recorded before it is read.
        assertTrue(url, fragment.didLaunchNatively(url));
        idle();
        return nextStarted();
    }

    @Test
    public void nativeLinksStartTheirViewers() {
        open("internalBrowser", PAGE);
        // Media links start a viewer typed by their extension, such as .mp3 giving "audio/mp3".
        // The tel, sms and mailto schemes become dial, send-to and email intents.
        assertEquals("audio/mp3", route("https://x.org/a.mp3").getType());
        assertEquals("video/mp4", route("https://x.org/a.mp4").getType());
        assertEquals("video/3gp", route("https://x.org/a.3gp").getType());
        assertEquals(Intent.ACTION_DIAL, route("tel:5551234").getAction());
        assertEquals(Intent.ACTION_SENDTO, route("sms:5551234").getAction());
        assertEquals("a@b.org", route("mailto:a@b.org?subject=Hi").getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("tel:5551234", route("lanmetra://phone?number=5551234").getDataString());
        // The app's email link goes through a chooser, so the email intent, with its address, is
        // found inside EXTRA_INTENT.
        Intent chooser = route("lanmetra://email?subject=Hi&address=a@b.org&body=Yo");
        assertEquals("a@b.org", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("vnd.youtube:abc", route("vnd.youtube:abc").getDataString());
        // A plain page is not claimed, which leaves the WebView to load it.
        assertFalse(fragment.didLaunchNatively("https://example.org/plain.html"));
    }

    @Test
    public void appLinksOpenHandlersOrLoadHere() {
        open("internalBrowser", PAGE);
        // A .pdf link opens the PDF handler's screen, with the handler passed as a parcelled
        // extra.
        NavigationHandler pdf = route("https://x.org/doc.pdf").getParcelableExtra(NavigationHandler.EXTRA_HANDLER);
        assertTrue(pdf instanceof PDFHandler);
        // The link parameter is URL-encoded: "https%3A%2F%2Fx.org%2Fd.pdf" decodes to the
        // handler's feed URI, and the modifier travels as its own extra.
        Intent intent = route("lanmetra://pdf?link=https%3A%2F%2Fx.org%2Fd.pdf&modifier=m");
        assertEquals("m", intent.getStringExtra("modifier"));
        assertEquals("https://x.org/d.pdf", ((NavigationHandler) intent.getParcelableExtra(NavigationHandler.EXTRA_HANDLER)).getFeedUri().toString());
        BrowserHandler link = route("lanmetra://internalBrowser?link=https%3A%2F%2Fx.org%2Fb.html").getParcelableExtra(NavigationHandler.EXTRA_HANDLER);
        assertEquals("https://x.org/b.html", link.getContentUri().toString());
        // With clickOpensExternalBrowser=1, the same kind of link becomes an ACTION_VIEW of the
        // decoded URL in place of a handler.
        Intent external = route("lanmetra://internalBrowser?clickOpensExternalBrowser=1&link=https%3A%2F%2Fx.org%2Fe.html");
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://x.org/e.html", external.getDataString());
        // For this intent link, its browser_fallback_url is decoded and loaded in the same
        // WebView.
        assertTrue(fragment.didLaunchNatively("intent://scan/#Intent;scheme=z;S.browser_fallback_url=https%3A%2F%2Fx.org%2Ffb;end"));
        assertEquals("https://x.org/fb", loaded());
        assertTrue(fragment.didLaunchNatively("sap://internalBrowser?link=https://x.org/s.html"));
        assertEquals("https://x.org/s.html", loaded());
        // close=1 finishes the activity.
        assertTrue(fragment.didLaunchNatively("lanmetra://internalBrowser?close=1"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cachedArchiveIsShownFirstAndStaysWhenOffline() throws Exception {
        // An archive file already present for the page, empty here, is loaded first when the cache
        // is enabled. Only once that load finishes does the live page load.
        File archive = WebArchiveCache.getArchiveFile(PAGE);
        assertTrue(archive.createNewFile());
        BrowserHandler handler = (BrowserHandler) NavigationHandler.CreateHandler("internalBrowser", PAGE);
        handler.enableCache = true;
        open(handler);
        String archiveUrl = Uri.fromFile(archive).toString();
        assertEquals(archiveUrl, loaded());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, archiveUrl);
        assertEquals(PAGE, loaded());

        // When offline, the archive stays as the last load, the WebView stays visible and no error
        // shows.
        setOnline(false);
        open(handler);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, archiveUrl);
        assertEquals(archiveUrl, loaded());
        assertTrue(visible(R.id.browser_webview));
        assertFalse(visible(R.id.handler_error));
    }

    @Test
    public void authErrorRefreshesOnceThenShowsAuthFailed() {
        // The auth manager is a process-wide singleton, so the provider is registered under the
        // handlers' id and reset to null in finally, where other tests cannot see it.
        ServiceLocator.AuthManager auth = ServiceLocator.getInstance().getComponent().getAuthManager();
        auth.registerAuthProvider(BaseHandler.AUTH_PROVIDER_ID, new ServiceLocator.AuthProvider("https://x.org/token", "tok"));
        try {
            open("internalBrowser", PAGE);
            httpError(401, Collections.singletonMap("Content-Length", "100"));
            idle();
            // The first 401 triggers one reload carrying "Bearer " plus the provider's access
            // token, with no error shown.
            assertEquals("Bearer tok", shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
            assertFalse(visible(R.id.handler_error));
            // A second auth error, here a 403, is not retried: the error view shows the
            // auth-failed text.
            httpError(403, Collections.emptyMap());
            assertTrue(visible(R.id.handler_error));
            assertEquals(activity.getString(R.string.error_auth_failed), ((TextView) activity.findViewById(R.id.handler_error)).getText().toString());
            // Any other status gives a toast of "Sorry, " followed by the response's reason
            // phrase.
            httpError(500, Collections.emptyMap());
            assertEquals("Sorry, Server Error", ShadowToast.getTextOfLatestToast());

            // A freshly opened screen also does not retry: its first 401 shows the error straight
            // away.
            open("internalBrowser", PAGE);
            httpError(401, Collections.emptyMap());
            idle();
            assertTrue(visible(R.id.handler_error));
        } finally {
            auth.registerAuthProvider(BaseHandler.AUTH_PROVIDER_ID, null);
        }
    }

    @Test
    public void backKeyClosesVideoThenGoesBackThenCloses() {
        open("internalBrowser", PAGE);
        clickLink(PAGE_B);
        // Full-screen video hides the toolbar, sets system UI flags and puts the view in the
        // full-screen holder; hiding the video reverses all three.
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertFalse(visible(R.id.toolbar_container));
        assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertEquals(R.id.browser_fullscreen_view_holder, ((View) video.getParent()).getId());
        chrome.onHideCustomView();
        assertTrue(visible(R.id.toolbar_container));
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility());

        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // Back works in order: the first press closes the video through its callback, the second
        // goes back in history to PAGE, and the third finishes the activity.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        activity.onBackPressed();
        assertEquals(PAGE, loaded());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        open("internalBrowser", PAGE);
        clickLink(PAGE_B);
        // After this link, back finishes the activity even though PAGE is still in the history.
        fragment.didLaunchNatively("lanmetra://internalBrowser?interceptBackButton=1");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserResultGoesBackToThePage() {
        open("internalBrowser", PAGE);
        boolean[] received = {false};
        ValueCallback<Uri[]> callback = uris -> received[0] = true;
        // The chooser returns true when it keeps the callback, and it starts the picker intent
        // from createIntent.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        }));
        assertEquals(Intent.ACTION_GET_CONTENT, nextStarted().getAction());
        // the WebView engine that parses the chooser's result
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class));
        // The result for REQUEST_SELECT_FILE reaches the page's callback, and then the fragment
        // drops the callback it had stored.
        fragment.onActivityResult(BrowserFragment.REQUEST_SELECT_FILE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        assertTrue(received[0]);
        assertNull(fragment.uploadMessage);
    }
}
