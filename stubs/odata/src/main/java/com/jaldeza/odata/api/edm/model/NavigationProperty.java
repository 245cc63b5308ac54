/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

import java.util.List;

/**
 * A property that refers to other entities.
 */
public interface NavigationProperty extends StructuralProperty {

    List<OnDeleteAction> getOnDeleteActions();
}
