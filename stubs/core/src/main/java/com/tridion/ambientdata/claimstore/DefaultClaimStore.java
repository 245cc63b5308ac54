/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.claimstore;

import com.tridion.ambientdata.processing.ClaimValueScope;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Claim store over a map. Read-only and immutable claims can not be put again.
 */
public class DefaultClaimStore implements ClaimStore {

    private Map<URI, Object> claimValues;

    private Set<URI> readOnly;

    private Set<URI> immutable;

    private Map<URI, ClaimValueScope> adHocClaimScopes;

    public DefaultClaimStore() {
        this(new HashMap<>(), new HashSet<>(), new HashSet<>(), new HashMap<>());
    }

    public DefaultClaimStore(Map<URI, Object> claimValues, Set<URI> readOnly, Set<URI> immutable,
                             Map<URI, ClaimValueScope> adHocClaimScopes) {
        this.claimValues = claimValues;
        this.readOnly = readOnly;
        this.immutable = immutable;
        this.adHocClaimScopes = adHocClaimScopes;
    }

    @Override
    public Object get(URI claimURI) {
        return claimValues.get(claimURI);
    }

    @Override
    public <T> T get(URI claimURI, Class<T> type) {
        Object value = claimValues.get(claimURI);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    @Override
    public void put(URI claimURI, Object value, ClaimType claimType) {
        if (readOnly.contains(claimURI) || immutable.contains(claimURI)) {
            throw new IllegalStateException("Claim " + claimURI + " can not be changed");
        }
        claimValues.put(claimURI, value);
        if (claimType == ClaimType.READ_ONLY) {
            readOnly.add(claimURI);
        } else if (claimType == ClaimType.IMMUTABLE) {
            immutable.add(claimURI);
        }
    }
}
