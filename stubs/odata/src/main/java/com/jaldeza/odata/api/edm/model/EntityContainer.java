/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

import java.util.Collection;

/**
 * The entity sets and singletons a service exposes.
 */
public interface EntityContainer {

    /**
     * @return the entity set, or null
     */
    EntitySet getEntitySet(String name);

    Collection<EntitySet> getEntitySets();

    /**
     * @return the singleton, or null
     */
    Singleton getSingleton(String name);

    Collection<Singleton> getSingletons();
}
