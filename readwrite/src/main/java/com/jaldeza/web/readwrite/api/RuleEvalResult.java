/*
 * Outcome of one rule evaluation: an allow flag plus a message.
 */
package com.jaldeza.web.readwrite.api;

public interface RuleEvalResult {

    boolean isAllowed();

    String getMessage();
}
