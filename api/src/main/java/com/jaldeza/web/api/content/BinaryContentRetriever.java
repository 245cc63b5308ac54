package com.jaldeza.web.api.content;

import com.tridion.data.BinaryData;

/**
 * Retrieves the content of binaries, by URI or by publication and binary id, of the default variant or of a
 * named one.
 */
public interface BinaryContentRetriever {

    /**
     * @return the default variant of the binary, or null
     */
    BinaryData getBinary(String binaryURI);

    /**
     * @return the variant of the binary, or null
     */
    BinaryData getBinary(String binaryURI, String variantId);

    /**
     * @return the default variant of the binary, or null
     */
    BinaryData getBinary(int publicationId, int binaryId);

    /**
     * @return the variant of the binary, or null
     */
    BinaryData getBinary(int publicationId, int binaryId, String variantId);
}
