/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

/**
 * The types and the entity container of a service.
 */
public interface EntityDataModel {

    /**
     * @return the type of that fully qualified name, or null
     */
    Type getType(String fullyQualifiedName);

    /**
     * @return the type mapped to that Java class, or null
     */
    Type getType(Class<?> javaType);

    EntityContainer getEntityContainer();
}
