/*
 * Enumerates HTTP methods and parses them from strings case-insensitively, with GET as the
 * fallback for anything unrecognised; list parsing splits on commas and trims each entry.
 */
package com.jaldeza.web.readwrite.api;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum Verb {
    GET, POST, PUT, PATCH, OPTIONS, HEAD, TRACE, CONNECT, DELETE;

    private static final String LIST_SPLITTER = ",";
    private static final Logger LOG = LoggerFactory.getLogger(Verb.class);

    public static Verb fromString(String verbString) {
        for (Verb verb : Verb.values()) {
            if (verb.name().equalsIgnoreCase(verbString)) {
                return verb;
            }
        }
        LOG.debug("Could not match: {} to a known verb, assuming a GET verb", verbString);
        return GET;
    }

    /**
     * Example: "post, Delete" splits into "post" and " Delete", each is trimmed, and the result is
     * [POST, DELETE]; an unknown entry such as "FOO" becomes GET.
     */
    public static List<Verb> fromVerbList(String verbList) {
        String[] verbs = verbList.split(LIST_SPLITTER);
        return Arrays.stream(verbs)
                .map(v -> fromString(v.trim()))
                .collect(Collectors.toList());
    }
}
