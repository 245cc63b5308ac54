package com.jaldeza.web.preview.session;

/**
 * State of a preview session item, as the preview service stores it.
 */
public enum SessionItemState {

    NONE(0);

    private final int intValue;

    SessionItemState(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }
}
