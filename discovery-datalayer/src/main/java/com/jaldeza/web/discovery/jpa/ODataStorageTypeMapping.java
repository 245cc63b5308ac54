package com.jaldeza.web.discovery.jpa;

/**
 * Storage item types of the OData configuration entities; the storage manager hands out the DAO bean
 * named "JPA" + item type + "DAO" for each.
 */
public enum ODataStorageTypeMapping {

    ODATA_ENTITY_TYPE_MAPPING("OData");

    private final String itemType;

    ODataStorageTypeMapping(String itemType) {
        this.itemType = itemType;
    }

    public String getItemType() {
        return itemType;
    }
}
