/*
 * Stand-in for React Native's ReactApplicationContext (its runtime needs native libraries that do
 * not load on a JVM): the application's context.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
