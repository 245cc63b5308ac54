/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

/**
 * A primitive type such as Edm.String.
 */
public interface PrimitiveType extends Type {
}
