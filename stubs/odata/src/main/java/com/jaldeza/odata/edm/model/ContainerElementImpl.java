/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.edm.model;

import com.jaldeza.odata.api.edm.model.EntitySet;
import com.jaldeza.odata.api.edm.model.Singleton;

/**
 * An entity set or a singleton of the entity container: a name and the entity type it holds.
 */
public class ContainerElementImpl implements EntitySet, Singleton {

    private final String name;

    private final String typeName;

    public ContainerElementImpl(String name, String typeName) {
        this.name = name;
        this.typeName = typeName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }
}
