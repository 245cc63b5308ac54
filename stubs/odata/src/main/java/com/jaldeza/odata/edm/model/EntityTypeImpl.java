/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.edm.model;

import com.jaldeza.odata.api.edm.model.EntityType;
import com.jaldeza.odata.api.edm.model.StructuralProperty;

import java.util.List;

/**
 * An entity type read from a class annotated with EdmEntity.
 */
public class EntityTypeImpl implements EntityType {

    private final String namespace;

    private final String name;

    private final Class<?> javaType;

    private final List<String> key;

    private final List<StructuralProperty> properties;

    public EntityTypeImpl(String namespace, String name, Class<?> javaType, List<String> key,
                          List<StructuralProperty> properties) {
        this.namespace = namespace;
        this.name = name;
        this.javaType = javaType;
        this.key = key;
        this.properties = properties;
    }

    @Override
    public String getFullyQualifiedName() {
        return namespace + "." + name;
    }

    @Override
    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public List<String> getKey() {
        return key;
    }

    @Override
    public List<StructuralProperty> getStructuralProperties() {
        return properties;
    }

    @Override
    public StructuralProperty getStructuralProperty(String propertyName) {
        return properties.stream().filter(p -> p.getName().equals(propertyName)).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
