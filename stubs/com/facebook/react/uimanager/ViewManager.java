/*
 * Stand-in for React Native's ViewManager (its runtime needs native libraries that do not load on
 * a JVM).
 */
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
