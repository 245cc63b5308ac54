/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

/**
 * A type of the entity data model and the Java class it maps to.
 */
public interface Type {

    String getFullyQualifiedName();

    Class<?> getJavaType();
}
