/*
 * Stand-in for the ambient data framework class of this name: only the members this project calls.
 */
package com.tridion.ambientdata.claimstore;

import com.tridion.ambientdata.web.WebClaims;

/**
 * Questions about the request a claim store describes.
 */
public final class ClaimStoreUtil {

    private ClaimStoreUtil() {
    }

    public static boolean isGetRequest(ClaimStore claimStore) {
        return "GET".equalsIgnoreCase(claimStore.get(WebClaims.REQUEST_METHOD, String.class));
    }
}
