/*
 * The two looks a top bar can take: default or transparent.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum TopBarStyle {
    DEFAULT,
    TRANSPARENT
}
