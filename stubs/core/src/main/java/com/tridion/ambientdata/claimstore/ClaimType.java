/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.claimstore;

/**
 * How a claim may change once put in a claim store.
 */
public enum ClaimType {
    DEFAULT, READ_ONLY, IMMUTABLE
}
