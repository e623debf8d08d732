package com.lanmetra.thechurchapp.handlers.common;

/**
 * The load state every handler keeps.
 */
public abstract class Handler2 {

    public enum DataState {
        NONE,
        DOWNLOADING,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_FAILED
    }

    public DataState dataState = DataState.NONE;
}
