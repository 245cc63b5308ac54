/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.edm.model;

import com.jaldeza.odata.api.edm.model.StructuralProperty;

import java.lang.reflect.Field;

/**
 * A property read from an annotated field.
 */
public class StructuralPropertyImpl implements StructuralProperty {

    private final String name;

    private final Field javaField;

    private final String typeName;

    private final String elementTypeName;

    private final boolean nullable;

    public StructuralPropertyImpl(String name, Field javaField, String typeName, String elementTypeName, boolean nullable) {
        this.name = name;
        this.javaField = javaField;
        this.typeName = typeName;
        this.elementTypeName = elementTypeName;
        this.nullable = nullable;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Field getJavaField() {
        return javaField;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getElementTypeName() {
        return elementTypeName;
    }

    @Override
    public boolean isCollection() {
        return elementTypeName != null;
    }

    @Override
    public boolean isNullable() {
        return nullable;
    }

    @Override
    public String toString() {
        return name + ": " + typeName;
    }
}
