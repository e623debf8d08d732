package com.lanmetra.thechurchapp.handlers.common;

/**
 * A handler that an item or a button runs. NavigationHandler is one.
 */
public abstract class ActionHandler extends BaseHandler {
}
