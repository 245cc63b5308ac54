/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.data;

/**
 * The content of a binary variant.
 */
public class BinaryData {

    private final int publicationId;

    private final int id;

    private final String variantId;

    private final byte[] bytes;

    public BinaryData(int publicationId, int id, String variantId, byte[] bytes) {
        this.publicationId = publicationId;
        this.id = id;
        this.variantId = variantId;
        this.bytes = bytes;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getId() {
        return id;
    }

    public String getVariantId() {
        return variantId;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
