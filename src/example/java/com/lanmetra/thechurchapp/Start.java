/*
 * Launches one handler's screen under Robolectric and reports what it shows. The handler comes
 * from the handler and link system properties, with internalBrowser as the default name, and it
 * supplies both the activity class and the intent. The activity is created and the main looper is
 * drained for about five seconds. Then any pending service start goes to the playback service, and
 * a loaded WebView URL is marked finished before the activity is resumed. Finally the visible
 * views that have resource names are printed, and the decor view is drawn into a PNG.
 */
package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.thechurchapp.media.MediaPlayerManager;
import com.lanmetra.thechurchapp.seattlemediacompany.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric the way a link does: the handler that -Dhandler and -Dlink
 * name, its intent into its activity. Then prints what the screen shows and saves
 * target/start.png. Robolectric plays the host: it runs the looper, and the page load that the
 * WebView engine would report.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // the player's service, bound and started as the system would
        ServiceController<MediaPlaybackService> service = Screens.playbackService();
        // CreateHandler returns null for a name it cannot map, so a mistyped handler property
        // fails with a NullPointerException on the next line.
        NavigationHandler handler = NavigationHandler.CreateHandler(System.getProperty("handler", "internalBrowser"), System.getProperty("link"));
        ActivityController<Activity> controller = Robolectric.buildActivity((Class<Activity>) handler.getTargetActivityClass(), handler.getIntent(RuntimeEnvironment.getApplication()));
        Activity activity = controller.create().start().postCreate(null).get();
        // The main looper runs only when idled here. Fifty passes of idle plus a 100 ms sleep give
        // worker threads about five seconds to post their results. One such thread is the feed
        // fetch in NavigationHandler.loadData.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Robolectric records startService calls instead of running them. If the app asked for any
        // service, one start command with start id 1 is delivered to the playback service
        // controller.
        if (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            service.startCommand(0, 1);
        }
        View decor = activity.getWindow().getDecorView();
        WebView webView = decor.findViewById(R.id.browser_webview);
        // Robolectric's WebView does not load pages, so the client's onPageFinished is called by
        // hand with the last URL the view was asked to load. It is not called when there is no
        // browser view or no load.
        String url = webView != null ? shadowOf(webView).getLastLoadedUrl() : null;
        if (url != null) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
            System.out.println("WebView URL: " + url);
        }
        // This idle pass lets work posted during resume run before the screen is read.
        controller.resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getTitle());
        if (MediaPlayerManager.hasInstance()) {
            System.out.println("Player: " + MediaPlayerManager.getInstance().getState());
        }
        printVisible(decor);

        // The decor view must have a size from the layout done after visible(); createBitmap
        // throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static void printVisible(View view) {
        if (!view.isShown()) {
            return;
        }
        // Views with no id, or with an id outside these bounds, are not printed, but their
        // children are still visited. A subtree that is not shown is skipped whole.
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000 && view.getId() < 0x7f7fffff) {
            String text = view instanceof TextView ? ": " + ((TextView) view).getText() : "";
            System.out.println("Visible: " + view.getResources().getResourceEntryName(view.getId()) + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printVisible(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
