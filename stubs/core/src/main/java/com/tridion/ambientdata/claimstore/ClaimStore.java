/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.claimstore;

import java.net.URI;

/**
 * The claims known about the current request, keyed by claim URI.
 */
public interface ClaimStore {

    Object get(URI claimURI);

    <T> T get(URI claimURI, Class<T> type);

    void put(URI claimURI, Object value, ClaimType claimType);
}
