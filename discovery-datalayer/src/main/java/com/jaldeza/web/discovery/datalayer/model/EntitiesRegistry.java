package com.jaldeza.web.discovery.datalayer.model;

import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem;
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The classes of the discovery service's entity data model.
 */
public final class EntitiesRegistry {

    /**
     * Namespace of the discovery entity types.
     */
    public static final String NAMESPACE = "Tridion.ContentDelivery";

    /**
     * Configuration area of the discovery configuration items.
     */
    public static final String AREA = "Discovery";

    public static final List<Class<?>> ALL_EDM_ENTITIES = Collections.unmodifiableList(Arrays.asList(
            Environment.class, TokenServiceCapability.class, JPAConfigurationItem.class, JPAConfigurationValue.class));

    private EntitiesRegistry() {
    }
}
