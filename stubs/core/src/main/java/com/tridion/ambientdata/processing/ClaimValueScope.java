/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.processing;

/**
 * How long an ad-hoc claim value lives.
 */
public enum ClaimValueScope {
    REQUEST, SESSION;

    public static ClaimValueScope fromString(String value) {
        return valueOf(value);
    }
}
