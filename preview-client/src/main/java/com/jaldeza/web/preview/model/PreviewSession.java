/*
 * Gson-readable model of one preview session: its id and the list of items previewed in it.
 */
package com.jaldeza.web.preview.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A preview session and the items previewed in it.
 */
public class PreviewSession {

    private String previewSessionId;

    private List<PreviewSessionItem> previewSessionItems = new ArrayList<>();

    private PreviewSession() {
    }

    public PreviewSession(String previewSessionId) {
        this.previewSessionId = previewSessionId;
    }

    public String getPreviewSessionId() {
        return previewSessionId;
    }

    /**
     * Returns the live list, so callers add items to the session through it.
     */
    public List<PreviewSessionItem> getPreviewSessionItems() {
        return previewSessionItems;
    }
}
