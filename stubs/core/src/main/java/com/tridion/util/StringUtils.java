/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * @return the trimmed value, or null when it is null or blank
     */
    public static String normalizeString(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
