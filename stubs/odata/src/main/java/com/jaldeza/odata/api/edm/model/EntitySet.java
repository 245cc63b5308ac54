/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

/**
 * A named set of entities of one type.
 */
public interface EntitySet {

    String getName();

    String getTypeName();
}
