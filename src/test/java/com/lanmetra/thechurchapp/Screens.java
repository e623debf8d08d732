/*
 * Robolectric helpers for screen tests. They open a handler's activity from its parcelled intent,
 * drive the paused main looper until queued work has run, write playlist feed files to disk, and
 * wire the playback service so that a bind reaches a real instance. Activities that the code under
 * test starts are read back from the application's shadow.
 */
package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Opens screens the way the app does: the handler's intent, parcelled, into its activity.
 */
public class Screens {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        // Robolectric's paused main looper runs posted tasks only when it is idled, so callbacks
        // posted by the code under test wait for this call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 25 ms apart (about five seconds), idling the looper on each
        // turn so that results posted from other threads arrive. If the condition never holds, it
        // returns without failing.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The parcel has to be rewound before the read; otherwise createFromParcel starts after
        // the written data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> open(NavigationHandler handler) {
        ActivityController<A> controller = Robolectric.buildActivity((Class<A>) handler.getTargetActivityClass(), parcelled(handler.getIntent(app())));
        // Runs the lifecycle in the framework's order, create, then start, then postCreate; idling
        // afterwards lets work posted during creation finish before the test looks.
        controller.create().start().postCreate(null);
        idle();
        return controller;
    }

    /**
     * A playlist feed file whose items play the given media files, the first with a give link.
     */
    public static File feed(File dir, String... media) throws IOException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < media.length; i++) {
            File file = new File(dir, media[i]);
            // Each media file holds one byte, its index, so the files differ. For example, media
            // "a.mp3" and "b.mp3" give items "Item 0" with the give link and "Item 1" without it,
            // and each audio url is the file's URI.
            Files.write(file.toPath(), new byte[]{(byte) i});
            items.append(i > 0 ? "," : "").append("{\"title\":\"Item ").append(i).append("\",\"subtitle\":\"Sub ").append(i)
                    .append("\",\"audio\":{\"url\":\"").append(file.toURI()).append(i == 0 ? "\",\"giveLink\":\"https://x.org/give\"}}" : "\"}}");
        }
        File feed = new File(dir, "feed.json");
        Files.write(feed.toPath(), ("{\"playlist\":[" + items + "]}").getBytes());
        return feed;
    }

    /**
     * The player's service, created and bound as the system would; Robolectric binds with no
     * service otherwise. Every media source plays for a minute under Robolectric's MediaPlayer.
     */
    public static ServiceController<MediaPlaybackService> playbackService() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MediaPlaybackService.class), service.get().onBind(new Intent()));
        return service;
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
