/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.registry;

import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.edm.model.EntityDataModelImpl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects the annotated classes of a service and builds its entity data model from them.
 */
public class ODataEdmRegistry {

    private final Set<Class<?>> classes = new LinkedHashSet<>();

    private EntityDataModel entityDataModel;

    public synchronized void registerClasses(List<Class<?>> classesToRegister) {
        classes.addAll(classesToRegister);
        entityDataModel = null;
    }

    public synchronized EntityDataModel getEntityDataModel() {
        if (entityDataModel == null) {
            entityDataModel = new EntityDataModelImpl(classes);
        }
        return entityDataModel;
    }
}
