/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.web;

import com.tridion.ambientdata.claimstore.ClaimStore;

/**
 * The claim store of the request the current thread serves.
 */
public final class WebContext {

    private static final ThreadLocal<ClaimStore> CURRENT = new ThreadLocal<>();

    private WebContext() {
    }

    public static ClaimStore getCurrentClaimStore() {
        return CURRENT.get();
    }

    /**
     * @param claimStore the claim store, or null to clear it
     */
    public static void setCurrentClaimStore(ClaimStore claimStore) {
        if (claimStore == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(claimStore);
        }
    }
}
