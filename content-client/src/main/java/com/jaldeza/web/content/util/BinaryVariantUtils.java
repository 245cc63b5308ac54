package com.jaldeza.web.content.util;

/**
 * Variant ids as the content web service takes them: an empty id means the default variant, which the service
 * keeps under its own id, and ids travel as OData string literals.
 */
public final class BinaryVariantUtils {

    /**
     * Id of the default variant in the web service.
     */
    static final String DEFAULT_VARIANT_ID = "[default]";

    private BinaryVariantUtils() {
    }

    /**
     * @return the OData string literal of the variant id, of the default variant for an empty one
     */
    public static String denormalizeAndEncodeWebServiceVariantId(String variantId) {
        String id = com.tridion.util.BinaryVariantUtils.isEmptyVariantId(variantId) ? DEFAULT_VARIANT_ID : variantId;
        return "'" + id.replace("'", "''") + "'";
    }

    /**
     * Reverses denormalizeAndEncodeWebServiceVariantId: the literal is unquoted when quoted, and the default
     * variant becomes the empty id.
     */
    public static String decodeAndNormalizeWebServiceVariantId(String variantId) {
        String id = variantId;
        if (id != null && id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
            id = id.substring(1, id.length() - 1).replace("''", "'");
        }
        return DEFAULT_VARIANT_ID.equals(id) ? "" : id;
    }
}
