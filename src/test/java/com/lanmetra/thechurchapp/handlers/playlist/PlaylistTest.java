/*
 * Exercises the playlist handlers end to end under Robolectric. A two-item feed written to a
 * temporary folder is opened through NavigationHandler, and the tests inspect both the screen and
 * the shared MediaPlayerManager singleton. Each test gets a fresh playback service in setUp, and
 * tearDown destroys whichever service the field holds; the restore test swaps it midway. Because
 * playback starts asynchronously, helpers open a screen and then wait for a given player state.
 * The paths covered are item picking, seeking, background and download modes, saved-playlist
 * restore, feed errors and parceling a handler.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import static com.lanmetra.thechurchapp.Screens.app;
import static com.lanmetra.thechurchapp.Screens.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.Screens;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.thechurchapp.media.MediaPlayerManager;
import com.lanmetra.thechurchapp.seattlemediacompany.R;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String feed;
    private ServiceController<MediaPlaybackService> service;

    @Before
    public void setUp() throws Exception {
        service = Screens.playbackService();
        feed = Uri.fromFile(Screens.feed(folder.getRoot(), "one.mp3", "two.mp3")).toString();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static MediaPlayerManager player() {
        return MediaPlayerManager.getInstance();
    }

    /**
     * Waits until the singleton reports the state, then asserts it, so a wait that ends without
     * reaching the state fails here with expected and actual values.
     */
    private static void waitForState(PlayerState state) throws InterruptedException {
        Screens.waitFor(() -> player().getState() == state);
        assertEquals(state, player().getState());
    }

    /**
     * Resumes the screen before waiting, so each caller starts with playback under way.
     */
    private ActivityController<Activity> openPlayer(String name) throws Exception {
        ActivityController<Activity> controller = Screens.open(NavigationHandler.CreateHandler(name, feed));
        controller.resume();
        waitForState(PlayerState.Playing);
        return controller;
    }

    @Test
    public void feedOpensTheMediaScreenAndPlaysTheFirstItem() throws Exception {
        ActivityController<Activity> controller = openPlayer("audio");
        Activity activity = controller.get();
        assertTrue(activity instanceof MediaActivity);
        assertEquals("Item 0", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_playlist_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_give_button).getVisibility());

        activity.findViewById(R.id.media_playlist_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The playlist dialog lists both feed items, with the playing one, index 0, checked.
        assertEquals(2, dialog.getListView().getCount());
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(1);
        idle();
        // A recreated screen must show the item picked in the dialog: loading hidden, title Item
        // 1, and no give button for that item.
        activity = controller.recreate().get();
        assertEquals(View.GONE, activity.findViewById(R.id.handler_loading).getVisibility());
        assertEquals("Item 1", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.media_give_button).getVisibility());
        // Item 1 is the last of two, so playNext has nowhere to go and leaves the current item
        // unchanged.
        assertFalse(player().hasNext());
        player().playNext();
        assertEquals("Item 1", player().getCurrentItem().title);
        activity.findViewById(R.id.media_close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handlerNamePicksTheItemAndSkipsStopAtTheEnds() throws Exception {
        // The number after the handler name picks the starting item: "audio 1" starts on the
        // second item, Item 1.
        openPlayer("audio 1");
        assertEquals("Item 1", player().getCurrentItem().title);
        player().playPrevious();
        waitForState(PlayerState.Playing);
        assertEquals("Item 0", player().getCurrentItem().title);
        assertFalse(player().hasPrevious());
        player().togglePlayPause();
        assertTrue(player().isPaused());
        // Seeks move in 15 s steps and stop at zero: 5000 ms rewound gives 0, and 30000 ms
        // fast-forwarded gives 45000; idle lets each queued seek finish before the position is
        // read.
        player().seekTo(5000);
        idle();
        player().rewind();
        idle();
        assertEquals(0, player().getCurrentPosition());
        player().seekTo(30000);
        idle();
        player().fastForward();
        idle();
        assertEquals(45000, player().getCurrentPosition());
        player().togglePlayPause();
        assertTrue(player().isPlaying());
    }

    @Test
    public void backgroundFeedLoadedUnderTheOpenScreenShowsIt() throws Exception {
        Activity activity = openPlayer("audio").get();
        // A second feed with a single item, in its own folder, so once it is loaded hasNext is
        // false and the wait can tell it replaced the two-item playlist.
        String other = Uri.fromFile(Screens.feed(folder.newFolder(), "three.mp3")).toString();
        NavigationHandler handler = NavigationHandler.CreateHandler("audio", other);
        // Background mode loads into the player without starting a screen; the screen already open
        // must still clear its loading view.
        handler.setExtra("mode", "background");
        handler.navigate(app());
        Screens.waitFor(() -> player().isPlaying() && !player().hasNext());
        assertFalse(player().hasNext());
        assertEquals(View.GONE, activity.findViewById(R.id.handler_loading).getVisibility());
    }

    @Test
    public void downloadCommandDownloadsEveryItemWithoutAScreen() throws Exception {
        NavigationHandler handler = NavigationHandler.CreateHandler("audio", feed);
        handler.setExtra("command", "download");
        handler.navigate(app());
        // Download mode must leave a local copy of each feed item; item builds a PlaylistItem for
        // the same media file so PlaylistLibrary can name where that copy lives.
        Screens.waitFor(() -> PlaylistLibrary.getLocalFile(item("one.mp3")).exists() && PlaylistLibrary.getLocalFile(item("two.mp3")).exists());
        assertTrue(PlaylistLibrary.getLocalFile(item("one.mp3")).exists());
        assertTrue(PlaylistLibrary.getLocalFile(item("two.mp3")).exists());
        // No activity is started and the player gets no playlist: the download command does not
        // play anything.
        assertNull(Screens.nextStarted());
        assertFalse(player().hasPlaylist());
    }

    /**
     * Builds a bare PlaylistItem whose only field set is the audio URL, the file URI of a media
     * file in the temporary folder.
     */
    private PlaylistItem item(String media) {
        PlaylistItem item = new PlaylistItem();
        item.audio = new PlaylistItem.MediaItem();
        item.audio.url = new File(folder.getRoot(), media).toURI().toString();
        return item;
    }

    @Test
    public void backgroundModePlaysWithoutAScreenAndIsRestoredLater() throws Exception {
        NavigationHandler handler = NavigationHandler.CreateHandler("audio", feed);
        handler.setExtra("mode", "background");
        handler.navigate(app());
        waitForState(PlayerState.Playing);
        assertNull(Screens.nextStarted());
        // Moves to Item 1 before the service is destroyed, so the restore below is checked against
        // an item other than the first.
        player().playNext();
        service.destroy();
        service = Screens.playbackService();

        // A handler with no feed URI and autoPlaySavedPlaylist set resumes the saved playlist; the
        // positionMsec extra asks for 5000 ms, and playback may already be past that when checked.
        PlaylistHandler saved = (PlaylistHandler) NavigationHandler.CreateHandler("audio", (Uri) null);
        saved.autoPlaySavedPlaylist = true;
        saved.setExtra("positionMsec", "5000");
        Screens.open(saved);
        waitForState(PlayerState.Playing);
        assertEquals("Item 1", player().getCurrentItem().title);
        assertTrue(player().getCurrentPosition() >= 5000);
    }

    @Test
    public void feedErrorToastsAndCancelsLoading() throws Exception {
        // The feed URI names a file that was never written, so the feed load fails.
        Activity activity = Screens.open(NavigationHandler.CreateHandler("audio", Uri.fromFile(new File(folder.getRoot(), "none.json")))).get();
        Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.error_default_title), ShadowToast.getTextOfLatestToast());
        assertFalse(player().loading);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.handler_error).getVisibility());
    }

    @Test
    public void handlerCrossesAsParcelable() {
        PlaylistHandler handler = (PlaylistHandler) NavigationHandler.CreateHandler("video 2", feed);
        handler.autoPlay = false;
        handler.autoPlaySavedPlaylist = true;
        handler.setExtra("positionMsec", "7000");
        handler.setExtra("mode", "background");
        handler.playlist = new java.util.ArrayList<>();
        handler.playlist.add(item("one.mp3"));
        // Round-trips the handler through a Parcel; setDataPosition(0) rewinds before reading, or
        // readParcelable would start past the written data.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(handler, 0);
        parcel.setDataPosition(0);
        PlaylistHandler copy = parcel.readParcelable(NavigationHandler.class.getClassLoader());
        assertEquals("video 2", copy.getHandlerName());
        assertEquals(feed, copy.getFeedUri().toString());
        assertFalse(copy.autoPlay);
        assertTrue(copy.autoPlaySavedPlaylist);
        // The string extras come back as typed fields: "7000" as positionMsec 7000 and
        // "background" as mode, and a video handler still targets MediaActivity.
        assertEquals(7000, copy.positionMsec);
        assertEquals("background", copy.mode);
        assertEquals(handler.playlist.get(0).audio.url, copy.playlist.get(0).audio.url);
        assertEquals(MediaActivity.class, copy.getTargetActivityClass());
    }
}
