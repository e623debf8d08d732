/*
 * The states a media player passes through, from Idle to Error.
 */
package com.lanmetra.util;

public enum PlayerState {
    Idle,
    Preparing,
    Prepared,
    Playing,
    Paused,
    Stopped,
    Error
}
