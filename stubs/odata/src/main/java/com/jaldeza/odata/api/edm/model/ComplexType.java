/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

/**
 * A structured type without a key, held inside an entity.
 */
public interface ComplexType extends StructuredType {
}
