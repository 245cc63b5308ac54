/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.meta;

import com.tridion.util.TCDURI;

/**
 * Metadata of a binary variant.
 */
public interface BinaryMeta {

    String getType();

    TCDURI getURI();

    String getStructureGroupId();

    long getId();

    int getPublicationId();

    String getVariantId();

    String getPath();

    String getURLPath();

    String getDescription();

    boolean isComponent();

    CustomMeta getCustomMeta();
}
