/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm.model;

/**
 * What deleting an entity does to the entities its navigation property refers to.
 */
public enum OnDeleteAction {
    CASCADE
}
