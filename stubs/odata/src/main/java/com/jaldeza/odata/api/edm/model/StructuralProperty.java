/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

import java.lang.reflect.Field;

/**
 * A property of a structured type and the Java field that holds it.
 */
public interface StructuralProperty {

    String getName();

    Field getJavaField();

    /**
     * @return the type name, Collection(element type) for a collection
     */
    String getTypeName();

    /**
     * @return the element type name of a collection, else null
     */
    String getElementTypeName();

    boolean isCollection();

    boolean isNullable();
}
