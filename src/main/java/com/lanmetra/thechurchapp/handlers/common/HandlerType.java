/*
 * The kind a handler records in its type field.
 */
package com.lanmetra.thechurchapp.handlers.common;

public enum HandlerType {
    InternalBrowser,
    ExternalBrowser,
    PDF,
    PlayAudio,
    PlayVideo
}
