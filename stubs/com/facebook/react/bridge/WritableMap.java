/*
 * Stand-in for React Native's WritableMap (its runtime needs native libraries that do not load on
 * a JVM): a map of strings.
 */
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class WritableMap {

    private final Map<String, String> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
