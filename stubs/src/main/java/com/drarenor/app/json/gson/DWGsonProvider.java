package com.drarenor.app.json.gson;

import com.google.gson.Gson;

/**
 * Stand-in for the platform's shared Gson.
 */
public class DWGsonProvider {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
