/*
 * Stand-in for React Native's NativeModule (its runtime needs native libraries that do not load on
 * a JVM).
 */
package com.facebook.react.bridge;

public interface NativeModule {

    String getName();
}
