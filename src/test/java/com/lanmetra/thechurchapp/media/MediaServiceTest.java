/*
 * Tests MediaPlaybackService under Robolectric against the MediaPlayerManager singleton. Each test
 * starts a fresh service, takes a session callback from it, and has a two-item feed already
 * playing in the background before the body runs. The tests drive playback through the player, the
 * notification's media-button broadcasts and the session callback. They check the notification,
 * foreground state, shutdown, binding, browser reloads, the error state and the JS tasks recorded
 * in startedTasks. The search test restores the auth provider, token and current instance in a
 * finally block, so later tests start from defaults.
 */
package com.lanmetra.thechurchapp.media;

import static com.lanmetra.thechurchapp.Screens.app;
import static com.lanmetra.thechurchapp.Screens.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.lanmetra.thechurchapp.Screens;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.ServiceLocator;

import org.birkir.carplay.media.MediaBrowserModule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<MediaPlaybackService> service;
    private MediaSessionCompat.Callback callback;

    private static MediaPlayerManager player() {
        return MediaPlayerManager.getInstance();
    }

    /** Loads a two-item feed in the background, as a link with mode=background does. */
    @Before
    public void play() throws Exception {
        service = Screens.playbackService();
        // Takes a session callback from C, given a weak reference to the running service, so the
        // tests can call session commands on it directly.
        callback = service.get().C(new WeakReference<>(service.get()));
        NavigationHandler handler = NavigationHandler.CreateHandler("audio", Uri.fromFile(Screens.feed(folder.getRoot(), "one.mp3", "two.mp3")));
        handler.setExtra("mode", "background");
        handler.navigate(app());
        // Playback starts asynchronously after navigate, so every test begins only once the first
        // item is playing.
        Screens.waitFor(() -> player().isPlaying());
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private Notification notification() {
        // The notification is posted under the id of the audio_service_started string resource,
        // the same id the test expects for the foreground notification.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(R.string.audio_service_started);
    }

    @Test
    public void notificationShowsTheItemAndIsInTheForegroundOnlyWhilePlaying() {
        // Background navigation must have started the playback service.
        assertEquals(MediaPlaybackService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // as the system restarts a sticky service, with no intent
        service.get().onStartCommand(null, 0, 1);
        Notification notification = notification();
        assertEquals("Item 0", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sub 0", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // actions[1] is the play/pause button: it shows pause while playing and play once paused
        // or stopped.
        assertEquals(R.drawable.button_notification_pause, notification.actions[1].getIcon().getResId());
        assertEquals(R.string.audio_service_started, shadowOf(service.get()).getLastForegroundNotificationId());
        assertFalse(shadowOf(service.get()).isForegroundStopped());

        player().togglePlayPause();
        // Pausing leaves the foreground but keeps the notification; stopping does the same and
        // also clears the ongoing flag.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(R.drawable.button_notification_play, notification().actions[1].getIcon().getResId());
        player().togglePlayPause();
        player().stop();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(R.drawable.button_notification_play, notification().actions[1].getIcon().getResId());
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

        // An error state removes the notification entirely and stops the service.
        service.get().onPlayerStateChanged(PlayerState.Error);
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void removingTheTaskShutsThePlayerDown() {
        // After a start command, removing the app's task must shut down the player singleton and
        // cancel the notification.
        service.startCommand(0, 1);
        service.get().onTaskRemoved(new Intent());
        assertFalse(MediaPlayerManager.hasInstance());
        assertNull(notification());
    }

    /** A notification button's key event, as the system delivers it to the receiver. */
    private static void press(int keyCode) {
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app(), MediaIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        // Runs the main looper so the broadcast reaches the receiver and the player before the
        // caller checks it.
        idle();
    }

    @Test
    public void notificationButtonsDriveThePlayer() {
        service.startCommand(0, 1);
        // actions[0] sends its intent to MediaIntentReceiver, the same receiver press targets.
        assertEquals(MediaIntentReceiver.class.getName(), shadowOf(notification().actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        player().seekTo(30000);
        idle();
        // The previous and next keys move the position by 15 s instead of changing items: from
        // 30000 ms, previous gives 15000 and next returns to 30000.
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(15000, player().getCurrentPosition());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(30000, player().getCurrentPosition());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(player().isPaused());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertEquals(PlayerState.Stopped, player().getState());
    }

    @Test
    public void sessionCallbackDrivesThePlayer() throws Exception {
        callback.onPlay();
        assertTrue(player().isPlaying());
        callback.onPause();
        // A second pause keeps the player paused, so onPause does not toggle.
        callback.onPause();
        assertTrue(player().isPaused());
        callback.onPlay();
        assertTrue(player().isPlaying());
        // Traced steps: seek to 30000, onRewind to 15000, the custom rewind action to 0; then
        // onFastForward to 15000 and the custom fast-forward action back to 30000.
        callback.onSeekTo(30000);
        idle();
        callback.onRewind();
        idle();
        callback.onCustomAction("custom_action_rewind", null);
        idle();
        assertEquals(0, player().getCurrentPosition());
        callback.onFastForward();
        idle();
        callback.onCustomAction("custom_action_fast_forward", null);
        idle();
        assertEquals(30000, player().getCurrentPosition());
        // At the first item, skipping back keeps Item 0; of the two skips forward, the second
        // finds nothing after Item 1 and leaves it playing.
        callback.onSkipToPrevious();
        assertEquals("Item 0", player().getCurrentItem().title);
        callback.onSkipToNext();
        callback.onSkipToNext();
        Screens.waitFor(() -> player().isPlaying());
        assertEquals("Item 1", player().getCurrentItem().title);
        callback.onStop();
        assertEquals(PlayerState.Stopped, player().getState());

        // With the player shut down, a play-from-search call with an empty query must bring
        // playback back on Item 1, the item it was stopped on.
        MediaPlayerManager.shutdown();
        callback.onPlayFromSearch("", null);
        Screens.waitFor(() -> player().isPlaying());
        assertEquals("Item 1", player().getCurrentItem().title);
    }

    @Test
    public void searchesAndMediaIdsGoToTheJsTask() {
        ServiceLocator.AuthManager auth = ServiceLocator.getInstance().getComponent().getAuthManager();
        // Registers an auth provider under the handler's id and a sap token on the root instance,
        // so the task data can be checked for both tokens.
        auth.registerAuthProvider(BaseHandler.AUTH_PROVIDER_ID, new ServiceLocator.AuthProvider("https://x.org/token", "tok"));
        ApplicationInstance root = ApplicationInstance.getRootInstance();
        root.getAppUser().setSapToken("sap");
        try {
            callback.onPlayFromSearch("hymns", null);
            // Each session request is recorded as a HeadlessJsTaskConfig in startedTasks in call
            // order, so index 0 is the search and index 1 the media id request.
            WritableMap task = service.get().startedTasks.get(0).getData();
            assertEquals("on_play_from_search", task.getString("taskType"));
            assertEquals("hymns", task.getString("query"));
            assertEquals("CHURCHAPP", task.getString("appKey"));
            assertEquals("https://x.org/token", task.getString("tokenUrl"));
            assertEquals("tok", task.getString("accessToken"));
            assertEquals("sap", task.getString("sapToken"));

            // With another ApplicationInstance current, appKey follows the current instance while
            // rootAppKey keeps the root's key.
            ApplicationInstance.setCurrentInstance(new ApplicationInstance("OTHER"));
            callback.onPlayFromMediaId("m1", null);
            task = service.get().startedTasks.get(1).getData();
            assertEquals("m1", task.getString("mediaId"));
            assertEquals("OTHER", task.getString("appKey"));
            assertEquals("CHURCHAPP", task.getString("rootAppKey"));
            assertEquals("AndroidMediaBrowser", service.get().startedTasks.get(1).getTaskKey());
        } finally {
            // Resets the shared auth provider, token and current instance even when an assertion
            // fails, so later tests see the defaults.
            auth.registerAuthProvider(BaseHandler.AUTH_PROVIDER_ID, null);
            root.getAppUser().setSapToken(null);
            ApplicationInstance.setCurrentInstance(root);
        }
    }

    @Test
    public void bindingAppKeyChangesAndErrors() {
        // A plain intent gets the local binder; an intent with the MediaBrowserServiceCompat
        // interface action gets a different binder.
        assertTrue(service.get().onBind(new Intent()) instanceof MediaPlaybackService.LocalBinder);
        assertFalse(service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)) instanceof MediaPlaybackService.LocalBinder);

        ApplicationInstance root = ApplicationInstance.getRootInstance();
        ApplicationInstance.setCurrentInstance(new ApplicationInstance("OTHER"));
        idle();
        // Switching away from the root instance does not reload the browser; switching back to it
        // reloads once, as counted by reloads.
        assertEquals(0, service.get().reloads);
        ApplicationInstance.setCurrentInstance(root);
        idle();
        assertEquals(1, service.get().reloads);

        // L sets the session's error state, read back here through the session controller's
        // playback state.
        service.get().L(3, "No network");
        PlaybackStateCompat state = player().getMediaSessionManager().mediaSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_ERROR, state.getState());
        assertEquals("No network", state.getErrorMessage().toString());
    }

    @Test
    public void reactPackageCallbacksReportThePlayer() {
        // The package's first native module is the MediaBrowserModule; its callbacks' a() turns
        // false once the player is shut down, and b() returns the running service.
        MediaBrowserModule module = (MediaBrowserModule) new MediaBrowserPackage().createNativeModules(new ReactApplicationContext(app())).get(0);
        assertTrue(module.callbacks.a());
        assertSame(service.get(), module.callbacks.b());
        MediaPlayerManager.shutdown();
        assertFalse(module.callbacks.a());
    }
}
