/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.util;

/**
 * Helpers for the variant ids of binaries.
 */
public final class BinaryVariantUtils {

    private BinaryVariantUtils() {
    }

    /**
     * @return whether the id names no variant, so the default variant is meant
     */
    public static boolean isEmptyVariantId(String variantId) {
        return variantId == null || variantId.trim().isEmpty();
    }
}
