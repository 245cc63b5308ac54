package com.jaldeza.web.preview.model.serialization;

import com.google.gson.Gson;
import com.jaldeza.web.preview.model.PreviewServerConfiguration;

/**
 * JSON of the preview server configuration, as the preview service returns it.
 */
public final class PreviewServerConfigurationSerializer {

    private static final Gson GSON = new Gson();

    private PreviewServerConfigurationSerializer() {
    }

    public static PreviewServerConfiguration fromJson(String json) {
        return GSON.fromJson(json, PreviewServerConfiguration.class);
    }
}
