/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.edm.model;

import com.jaldeza.odata.api.edm.model.PrimitiveType;

/**
 * A primitive type, named Edm.X.
 */
public class PrimitiveTypeImpl implements PrimitiveType {

    private final String name;

    private final Class<?> javaType;

    public PrimitiveTypeImpl(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    @Override
    public String getFullyQualifiedName() {
        return "Edm." + name;
    }

    @Override
    public Class<?> getJavaType() {
        return javaType;
    }
}
