/*
 * Stand-in for the OData client library class of this name: only the members this project calls.
 */
package com.jaldeza.odata.client.property;

/**
 * Reads typed client settings.
 */
public final class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * @return the number, or null when the text is null, empty or not a number
     */
    public static Long getLongProperty(String value) {
        try {
            return value == null ? null : Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
