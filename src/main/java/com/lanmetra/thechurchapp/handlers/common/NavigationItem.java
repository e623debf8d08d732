/*
 * Holds an entry's section flag, fixed at construction, and a name and handler set afterwards; the
 * handler is the only value it gives back.
 */
package com.lanmetra.thechurchapp.handlers.common;

/**
 * A named entry that opens its navigation handler.
 */
public class NavigationItem {

    private final boolean isSection;
    private String name;
    private NavigationHandler navigationHandler;

    public NavigationItem(boolean isSection) {
        this.isSection = isSection;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NavigationHandler getNavigationHandler() {
        return navigationHandler;
    }

    public void setNavigationHandler(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }
}
