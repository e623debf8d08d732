/*
 * Stand-in for the car-play library's MediaBrowserModule (the library is not served): the React
 * Native module that reaches the app's player through its callbacks.
 */
package org.birkir.carplay.media;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class MediaBrowserModule implements NativeModule {

    public final dl.d callbacks;

    public MediaBrowserModule(ReactApplicationContext reactContext, dl.d callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public String getName() {
        return "MediaBrowser";
    }
}
