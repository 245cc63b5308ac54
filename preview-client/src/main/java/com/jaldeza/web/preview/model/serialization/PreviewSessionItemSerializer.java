package com.jaldeza.web.preview.model.serialization;

import com.google.gson.Gson;
import com.jaldeza.web.preview.model.PreviewSessionItem;

/**
 * JSON of preview session items, as the preview service takes them.
 */
public final class PreviewSessionItemSerializer {

    private static final Gson GSON = new Gson();

    private PreviewSessionItemSerializer() {
    }

    public static String toJson(PreviewSessionItem item) {
        return GSON.toJson(item);
    }
}
