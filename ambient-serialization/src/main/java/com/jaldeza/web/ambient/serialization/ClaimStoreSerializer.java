/*
 * Converts a ClaimStore to and from a ClaimStoreDto, which pairs the store's concrete class with
 * its JSON text. A single shared Gson serializes stores reflectively. For ClaimStore and any
 * subclass it deserializes through ClaimStoreDeserializer, so the class recorded at serialize time
 * decides which store is rebuilt.
 */
package com.jaldeza.web.ambient.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.tridion.ambientdata.claimstore.ClaimStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClaimStoreSerializer {

    private static final Logger LOG = LoggerFactory.getLogger(ClaimStoreSerializer.class);

    /**
     * Shared with both deserializing Gson instances so that dates written here parse back.
     */
    static final String SERIALIZING_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private static final Gson GSON = new GsonBuilder().setDateFormat(SERIALIZING_DATE_FORMAT)
                                                    .disableHtmlEscaping()
                                                    .registerTypeHierarchyAdapter(ClaimStore.class,
                                                                                  ClaimStoreDeserializer.getClaimStoreDeserializer())
                                                    .create();

    public ClaimStore deserialize(ClaimStoreDto claimStoreDto) {
        String content = claimStoreDto.getSerializedContent();
        Class<? extends ClaimStore> classToSerialize = claimStoreDto.getClassToSerialize();
        try {
            // Passing the recorded class as the target type makes it the typeOfT that
            // ClaimStoreDeserializer uses to choose the store class.
            return GSON.fromJson(content, classToSerialize);
        } catch (JsonSyntaxException ex) {
            // Content is logged only at debug level. Only syntax errors are caught here, and a
            // plain JsonParseException from the deserializer propagates without this logging.
            LOG.error("Could not deserialize content into class {}", classToSerialize);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Could not deserialize content '{}' into class {}", content, classToSerialize, ex);
            }
            throw ex;
        }
    }

    public ClaimStoreDto serialize(ClaimStore claimStore) {
        return new ClaimStoreDto(claimStore.getClass(), GSON.toJson(claimStore));
    }

}
