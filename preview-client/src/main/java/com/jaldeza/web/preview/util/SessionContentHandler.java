package com.jaldeza.web.preview.util;

import com.jaldeza.web.preview.model.PreviewSessionItem;

/**
 * Handles previewed content for the session wrappers.
 */
public abstract class SessionContentHandler {

    /**
     * @return whether the preview server offers session wrappers
     */
    public abstract boolean checkIfSessionWrappersAreAvailable();

    protected abstract void updateItem(PreviewSessionItem sessionItem) throws SessionHandlingException;
}
