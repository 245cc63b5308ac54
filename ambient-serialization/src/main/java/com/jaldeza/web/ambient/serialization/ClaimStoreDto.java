package com.jaldeza.web.ambient.serialization;

import com.tridion.ambientdata.claimstore.ClaimStore;

/**
 * A serialized claim store: its JSON content and the claim store class to restore it as.
 */
public class ClaimStoreDto {

    private final Class<? extends ClaimStore> classToSerialize;

    private final String serializedContent;

    public ClaimStoreDto(Class<? extends ClaimStore> classToSerialize, String serializedContent) {
        this.classToSerialize = classToSerialize;
        this.serializedContent = serializedContent;
    }

    public Class<? extends ClaimStore> getClassToSerialize() {
        return classToSerialize;
    }

    public String getSerializedContent() {
        return serializedContent;
    }
}
