/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.edm.model;

import com.jaldeza.odata.api.edm.model.NavigationProperty;
import com.jaldeza.odata.api.edm.model.OnDeleteAction;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A navigation property read from an annotated field.
 */
public class NavigationPropertyImpl extends StructuralPropertyImpl implements NavigationProperty {

    private final List<OnDeleteAction> onDeleteActions;

    public NavigationPropertyImpl(String name, Field javaField, String typeName, String elementTypeName,
                                  boolean nullable, List<OnDeleteAction> onDeleteActions) {
        super(name, javaField, typeName, elementTypeName, nullable);
        this.onDeleteActions = onDeleteActions;
    }

    @Override
    public List<OnDeleteAction> getOnDeleteActions() {
        return onDeleteActions;
    }
}
