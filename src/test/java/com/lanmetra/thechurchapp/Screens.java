package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/**
 * Opens screens the way the app does: the handler's intent, parcelled, into its activity.
 */
public class Screens {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
    }

    public static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    @SuppressWarnings("unchecked")
    public static <A extends Activity> ActivityController<A> open(NavigationHandler handler) {
        ActivityController<A> controller = Robolectric.buildActivity((Class<A>) handler.getTargetActivityClass(), parcelled(handler.getIntent(app())));
        controller.create().start().postCreate(null);
        idle();
        return controller;
    }

    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
