/*
 * Immutable RuleEvalResult holding an allow flag and a message; the one-argument constructor sets
 * the message to an empty string, and the rules use it for allowed outcomes.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.RuleEvalResult;

public class DefaultRuleEvalResult implements RuleEvalResult {
    private static final String DEFAULT_MESSAGE = "";

    private final boolean allowed;
    private final String message;

    /**
     * The rules use this form for denials, and ReadWriteFilter writes the message into the 403
     * response body.
     */
    public DefaultRuleEvalResult(boolean allowed, String message) {
        this.allowed = allowed;
        this.message = message;
    }

    public DefaultRuleEvalResult(boolean allowed) {
        this.allowed = allowed;
        this.message = DEFAULT_MESSAGE;
    }

    @Override
    public boolean isAllowed() {
        return this.allowed;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        return "DefaultRuleEvalResult{" +
                "allowed=" + allowed +
                ", message='" + message + '\'' +
                '}';
    }
}
