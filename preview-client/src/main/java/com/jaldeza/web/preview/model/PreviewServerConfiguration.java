package com.jaldeza.web.preview.model;

/**
 * What the preview server offers.
 */
public class PreviewServerConfiguration {

    private boolean sessionWrappersAvailable;

    public boolean isSessionWrappersAvailable() {
        return sessionWrappersAvailable;
    }
}
