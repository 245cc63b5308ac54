/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

import java.util.List;

/**
 * A structured type with a key.
 */
public interface EntityType extends StructuredType {

    List<String> getKey();
}
