/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.util.edm;

import com.jaldeza.odata.api.ODataSystemException;
import com.jaldeza.odata.api.edm.ODataEdmException;
import com.jaldeza.odata.api.edm.annotations.EdmSingleton;
import com.jaldeza.odata.api.edm.model.ComplexType;
import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.edm.model.EntityType;
import com.jaldeza.odata.api.edm.model.PrimitiveType;
import com.jaldeza.odata.api.edm.model.Singleton;
import com.jaldeza.odata.api.edm.model.StructuralProperty;
import com.jaldeza.odata.api.edm.model.StructuredType;
import com.jaldeza.odata.api.edm.model.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers over the entity data model and the Java objects of its types.
 */
public final class EntityDataModelUtil {

    private EntityDataModelUtil() {
    }

    /**
     * @return the plural of an English noun, as entity set names are formed: Category gives Categories
     */
    public static String pluralize(String name) {
        if (name.endsWith("y") && !name.matches(".*[aeiou]y")) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        return name.endsWith("s") || name.endsWith("x") || name.endsWith("ch") || name.endsWith("sh") ? name + "es" : name + "s";
    }

    /**
     * @return the element type name of a collection, else the type name
     */
    public static String getPropertyTypeName(StructuralProperty property) {
        return property.isCollection() ? property.getElementTypeName() : property.getTypeName();
    }

    public static Type getPropertyType(EntityDataModel entityDataModel, StructuralProperty property) {
        return getAndCheckType(entityDataModel, getPropertyTypeName(property));
    }

    private static Type getAndCheckType(EntityDataModel entityDataModel, String typeName) {
        Type type = entityDataModel.getType(typeName);
        if (type == null) {
            throw new ODataSystemException("No type " + typeName + " in the entity data model");
        }
        return type;
    }

    public static StructuredType getAndCheckStructuredType(EntityDataModel entityDataModel, Class<?> javaType) {
        Type type = entityDataModel.getType(javaType);
        if (!isStructuredType(type)) {
            throw new ODataSystemException(javaType.getName() + " is not a structured type of the entity data model");
        }
        return (StructuredType) type;
    }

    public static EntityType getAndCheckEntityType(EntityDataModel entityDataModel, String typeName) {
        Type type = getAndCheckType(entityDataModel, typeName);
        if (!isEntityType(type)) {
            throw new ODataSystemException(typeName + " is not an entity type");
        }
        return (EntityType) type;
    }

    public static boolean isPrimitiveType(Type type) {
        return type instanceof PrimitiveType;
    }

    public static boolean isStructuredType(Type type) {
        return type instanceof StructuredType;
    }

    public static boolean isEntityType(Type type) {
        return type instanceof EntityType;
    }

    public static boolean isComplexType(Type type) {
        return type instanceof ComplexType;
    }

    /**
     * @return whether the object is of the type of a singleton of the entity container
     * @throws ODataEdmException when its class is not in the entity data model
     */
    public static boolean isSingletonEntity(EntityDataModel entityDataModel, Object entity) throws ODataEdmException {
        Type type = entityDataModel.getType(entity.getClass());
        if (type == null) {
            throw new ODataEdmException(entity.getClass().getName() + " is not in the entity data model");
        }
        EdmSingleton annotation = entity.getClass().getAnnotation(EdmSingleton.class);
        Singleton singleton = annotation == null ? null : entityDataModel.getEntityContainer().getSingleton(annotation.name());
        return singleton != null && singleton.getTypeName().equals(type.getFullyQualifiedName());
    }

    public static Set<String> getKeyPropertyNames(EntityType entityType) {
        return new LinkedHashSet<>(entityType.getKey());
    }

    public static <E extends Exception> void visitProperties(EntityDataModel entityDataModel, StructuredType type,
                                                             PropertyVisitor<E> visitor) throws E {
        for (StructuralProperty property : type.getStructuralProperties()) {
            visitor.visit(property);
        }
    }

    public static Object getPropertyValue(StructuralProperty property, Object entity) {
        try {
            return property.getJavaField().get(entity);
        } catch (IllegalAccessException e) {
            throw new ODataSystemException("Cannot read " + property, e);
        }
    }

    public static void setPropertyValue(StructuralProperty property, Object entity, Object value) {
        try {
            property.getJavaField().set(entity, value);
        } catch (IllegalAccessException e) {
            throw new ODataSystemException("Cannot write " + property, e);
        }
    }

    /**
     * @return an empty set for a Set field, else an empty list
     */
    public static Collection<Object> createPropertyCollection(StructuralProperty property) {
        return Set.class.isAssignableFrom(property.getJavaField().getType()) ? new HashSet<>() : new ArrayList<>();
    }
}
