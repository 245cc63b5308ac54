package com.jaldeza.web.broker.serialization;

/**
 * Helpers for content that travels inside JSON.
 */
public final class ContentSerializationUtil {

    private ContentSerializationUtil() {
    }

    /**
     * Escapes the text for the inside of a JSON string literal: backslashes first, then double quotes.
     */
    public static String escapeDoubleQuotes(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
