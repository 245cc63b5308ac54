/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

/**
 * A named single entity.
 */
public interface Singleton {

    String getName();

    String getTypeName();
}
