/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

import java.util.List;

/**
 * A type made of properties: an entity type or a complex type.
 */
public interface StructuredType extends Type {

    /**
     * @return the properties, those of superclasses first
     */
    List<StructuralProperty> getStructuralProperties();

    /**
     * @return the property of that name, or null
     */
    StructuralProperty getStructuralProperty(String name);
}
