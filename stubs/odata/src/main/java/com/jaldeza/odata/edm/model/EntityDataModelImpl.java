/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.edm.model;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;
import com.jaldeza.odata.api.edm.annotations.EdmSingleton;
import com.jaldeza.odata.api.edm.model.EntityContainer;
import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.edm.model.EntitySet;
import com.jaldeza.odata.api.edm.model.Singleton;
import com.jaldeza.odata.api.edm.model.StructuralProperty;
import com.jaldeza.odata.api.edm.model.Type;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entity data model built from classes annotated with EdmEntity, EdmEntitySet and EdmSingleton; the
 * properties are the fields annotated with EdmProperty or EdmNavigationProperty, superclass fields first.
 */
public class EntityDataModelImpl implements EntityDataModel, EntityContainer {

    private static final Map<Class<?>, PrimitiveTypeImpl> PRIMITIVES = new LinkedHashMap<>();

    static {
        primitive("String", String.class);
        primitive("Int64", Long.class, long.class);
        primitive("Int32", Integer.class, int.class);
        primitive("Int16", Short.class, short.class);
        primitive("Byte", Byte.class, byte.class);
        primitive("Boolean", Boolean.class, boolean.class);
        primitive("Double", Double.class, double.class);
        primitive("Single", Float.class, float.class);
        primitive("Decimal", BigDecimal.class);
        primitive("Guid", UUID.class);
        primitive("DateTimeOffset", ZonedDateTime.class);
    }

    private final Map<String, Type> types = new HashMap<>();

    private final Map<Class<?>, Type> typesByClass = new HashMap<>();

    private final Map<String, EntitySet> entitySets = new LinkedHashMap<>();

    private final Map<String, Singleton> singletons = new LinkedHashMap<>();

    public EntityDataModelImpl(Collection<Class<?>> classes) {
        for (PrimitiveTypeImpl type : PRIMITIVES.values()) {
            types.put(type.getFullyQualifiedName(), type);
            typesByClass.put(type.getJavaType(), type);
        }
        for (Class<?> cls : classes) {
            EdmEntity entity = cls.getAnnotation(EdmEntity.class);
            if (entity == null) {
                continue;
            }
            List<String> key = new ArrayList<>();
            for (String part : entity.key()) {
                for (String name : part.split(",")) {
                    key.add(name.trim());
                }
            }
            EntityTypeImpl type = new EntityTypeImpl(entity.namespace(), nameOf(cls), cls, key, properties(cls));
            types.put(type.getFullyQualifiedName(), type);
            typesByClass.put(cls, type);
            EdmEntitySet entitySet = cls.getAnnotation(EdmEntitySet.class);
            if (entitySet != null) {
                entitySets.put(entitySet.name(), new ContainerElementImpl(entitySet.name(), type.getFullyQualifiedName()));
            }
            EdmSingleton singleton = cls.getAnnotation(EdmSingleton.class);
            if (singleton != null) {
                singletons.put(singleton.name(), new ContainerElementImpl(singleton.name(), type.getFullyQualifiedName()));
            }
        }
    }

    private static void primitive(String name, Class<?> wrapper, Class<?>... others) {
        PrimitiveTypeImpl type = new PrimitiveTypeImpl(name, wrapper);
        PRIMITIVES.put(wrapper, type);
        for (Class<?> other : others) {
            PRIMITIVES.put(other, type);
        }
    }

    private static String nameOf(Class<?> cls) {
        EdmEntity entity = cls.getAnnotation(EdmEntity.class);
        return entity.name().isEmpty() ? cls.getSimpleName() : entity.name();
    }

    private static String typeNameOf(Class<?> cls) {
        if (PRIMITIVES.containsKey(cls)) {
            return PRIMITIVES.get(cls).getFullyQualifiedName();
        }
        EdmEntity entity = cls.getAnnotation(EdmEntity.class);
        return entity == null ? cls.getName() : entity.namespace() + "." + nameOf(cls);
    }

    private static List<StructuralProperty> properties(Class<?> cls) {
        List<StructuralProperty> properties = cls.getSuperclass() == null ? new ArrayList<>() : properties(cls.getSuperclass());
        for (Field field : cls.getDeclaredFields()) {
            EdmProperty property = field.getAnnotation(EdmProperty.class);
            EdmNavigationProperty navigation = field.getAnnotation(EdmNavigationProperty.class);
            if (property == null && navigation == null) {
                continue;
            }
            field.setAccessible(true);
            String elementTypeName = null;
            String typeName;
            if (Collection.class.isAssignableFrom(field.getType())) {
                elementTypeName = typeNameOf((Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0]);
                typeName = "Collection(" + elementTypeName + ")";
            } else {
                typeName = typeNameOf(field.getType());
            }
            if (property != null) {
                String name = property.name().isEmpty() ? field.getName() : property.name();
                properties.add(new StructuralPropertyImpl(name, field, typeName, elementTypeName, property.nullable()));
            } else {
                String name = navigation.name().isEmpty() ? field.getName() : navigation.name();
                properties.add(new NavigationPropertyImpl(name, field, typeName, elementTypeName, navigation.nullable(),
                        Collections.emptyList()));
            }
        }
        return properties;
    }

    @Override
    public Type getType(String fullyQualifiedName) {
        return types.get(fullyQualifiedName);
    }

    @Override
    public Type getType(Class<?> javaType) {
        return typesByClass.get(javaType);
    }

    @Override
    public EntityContainer getEntityContainer() {
        return this;
    }

    @Override
    public EntitySet getEntitySet(String name) {
        return entitySets.get(name);
    }

    @Override
    public Collection<EntitySet> getEntitySets() {
        return entitySets.values();
    }

    @Override
    public Singleton getSingleton(String name) {
        return singletons.get(name);
    }

    @Override
    public Collection<Singleton> getSingletons() {
        return singletons.values();
    }
}
