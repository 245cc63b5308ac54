/*
 * Two matching strategies, each carrying its configuration tag name, "And" or "Or", which getTag
 * returns.
 */
package com.jaldeza.web.readwrite.api;

public enum RequirementMatchingStrategy {
    AND("And"),
    OR("Or");

    private final String tag;

    RequirementMatchingStrategy(String tagName) {
        this.tag = tagName;
    }

    public String getTag() {
        return this.tag;
    }
}
