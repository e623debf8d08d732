/*
 * Turns a feed's raw text into the PlaylistHandler's item list, with Gson filling each item from
 * the playlist array.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.api.FeedParser;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads a playlist feed, {"playlist": [item, ...]}, into the handler's playlist.
 */
public class PlaylistParser implements FeedParser {

    public static final Type PLAYLIST_TYPE = new TypeToken<ArrayList<PlaylistItem>>() {}.getType();
    public static final Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * The handler must be a PlaylistHandler and the text a JSON object, or this throws.
     */
    @Override
    public void parse(String rawData, NavigationHandler handler) {
        ((PlaylistHandler) handler).playlist = GSON.fromJson(JsonParser.parseString(rawData).getAsJsonObject().get("playlist"), PLAYLIST_TYPE);
    }
}
