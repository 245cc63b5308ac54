/*
 * The single discovery environment, exposed as the OData singleton "Environment" and stored as a
 * configuration item in the "Discovery" area. Its id and name are configuration values. Its token
 * service capability is stored as an item it uses, and the capability's environment property links
 * back to it.
 */
package com.jaldeza.web.discovery.datalayer.model;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;
import com.jaldeza.odata.api.edm.annotations.EdmSingleton;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigItem;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigValue;
import com.jaldeza.web.discovery.datalayer.annotations.UsingConfig;

/**
 * The single environment whose capabilities the discovery service lists.
 */
@EdmEntity(namespace = EntitiesRegistry.NAMESPACE, key = "Id")
@EdmSingleton(name = "Environment")
@ConfigItem(area = EntitiesRegistry.AREA)
public class Environment {

    @EdmProperty(name = "Id", nullable = false)
    @ConfigValue
    private String id;

    @EdmProperty(name = "Name")
    @ConfigValue
    private String name;

    /**
     * The navigation name matches the UsedByConfig value on Capability.environment, so both sides
     * of the link carry the same name.
     */
    @EdmNavigationProperty(name = "TokenServiceCapability")
    @UsingConfig
    private TokenServiceCapability tokenServiceCapability;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Shows only the id, not the name or the capability.
        return "Environment[" + id + "]";
    }
}
