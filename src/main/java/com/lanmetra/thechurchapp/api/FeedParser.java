package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Fills a handler from its feed's data.
 */
public interface FeedParser {
    void parse(String rawData, NavigationHandler handler) throws Exception;
}
