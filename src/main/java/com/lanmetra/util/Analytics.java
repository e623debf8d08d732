/*
 * Writes each event to the Android log under the tag Analytics, appending its parameters when
 * given.
 */
package com.lanmetra.util;

import android.util.Log;

import java.util.Map;

/**
 * Logs the app's analytics events.
 */
public class Analytics {

    public static final Analytics instance = new Analytics();

    public void logEvent(String name, Map<String, Object> parameters) {
        Log.i("Analytics", parameters != null ? name + " " + parameters : name);
    }
}
