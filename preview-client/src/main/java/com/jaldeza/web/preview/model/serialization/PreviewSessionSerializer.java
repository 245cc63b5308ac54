/*
 * Turns the preview service's JSON array of sessions into PreviewSession objects, using one shared
 * Gson.
 */
package com.jaldeza.web.preview.model.serialization;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaldeza.web.preview.model.PreviewSession;

import java.util.List;

/**
 * JSON of preview sessions, as the preview service returns them.
 */
public final class PreviewSessionSerializer {

    private static final Gson GSON = new Gson();

    private PreviewSessionSerializer() {
    }

    public static List<PreviewSession> fromJsonList(String json) {
        // The anonymous TypeToken keeps the generic element type, so Gson builds PreviewSession
        // elements rather than maps.
        return GSON.fromJson(json, new TypeToken<List<PreviewSession>>() { }.getType());
    }
}
