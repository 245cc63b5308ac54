/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URI of a published item, written tcm:publication-item or tcm:publication-item-type.
 */
public class CMURI {

    private static final Pattern FORMAT = Pattern.compile("tcm:(\\d+)-(\\d+)(?:-(\\d+))?");

    private final int publicationId;

    private final int itemId;

    /**
     * @throws ParseException when the text is not such a URI
     */
    public CMURI(String uri) throws ParseException {
        Matcher matcher = FORMAT.matcher(uri == null ? "" : uri.trim());
        if (!matcher.matches()) {
            throw new ParseException("Not an item URI: " + uri, 0);
        }
        publicationId = Integer.parseInt(matcher.group(1));
        itemId = Integer.parseInt(matcher.group(2));
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getItemId() {
        return itemId;
    }
}
