/*
 * Stand-in for React Native's Arguments (its runtime needs native libraries that do not load on a
 * JVM).
 */
package com.facebook.react.bridge;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
