/*
 * Holds the running Application in a static field set in onCreate, so getAppContext works only
 * after onCreate. It also keeps the activity that FullscreenFragmentActivity registers on resume
 * and clears on destroy.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The application: reachable from anywhere, and knows the activity in front.
 */
public class TheChurchApp extends Application {

    private static TheChurchApp instance;
    /**
     * The reference is weak so a registered activity can still be collected; getCurrentActivity
     * then returns null.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static TheChurchApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }
}
