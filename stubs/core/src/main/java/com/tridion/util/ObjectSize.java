/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.util;

/**
 * Memory size estimates for common values.
 */
public final class ObjectSize {

    private static final int STRING_OVERHEAD = 40;

    private ObjectSize() {
    }

    /**
     * @param value a string or null
     * @return the estimated size: nothing for null, else a fixed overhead plus two bytes a character
     */
    public static int sizeofString(String value) {
        return value == null ? 0 : STRING_OVERHEAD + 2 * value.length();
    }
}
