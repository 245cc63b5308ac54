/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.util;

/**
 * URI of a delivered item variant: publication, item type, item id and variant.
 */
public class TCDURI implements ObjectSizeProvider {

    private static final int OBJ_SIZE = 32;

    private final int publicationId;

    private final int itemType;

    private final long itemId;

    private final String variantId;

    public TCDURI(int publicationId, int itemType, long itemId, String variantId) {
        this.publicationId = publicationId;
        this.itemType = itemType;
        this.itemId = itemId;
        this.variantId = variantId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public long getItemId() {
        return itemId;
    }

    public String getVariantId() {
        return variantId;
    }

    @Override
    public int getObjectSize() {
        return OBJ_SIZE + ObjectSize.sizeofString(variantId);
    }

    @Override
    public String toString() {
        return "tcd:" + publicationId + "-" + itemId + "-" + itemType + (variantId == null ? "" : "-" + variantId);
    }
}
