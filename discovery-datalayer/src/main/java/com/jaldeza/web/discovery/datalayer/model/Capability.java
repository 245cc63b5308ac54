/*
 * Base of the discovery capabilities. Its id, URI and last update time are both OData properties
 * and configuration values of the stored item. Its Environment link marks the environment that
 * uses the capability. Entity, entity set and configuration item annotations sit on subclasses
 * such as TokenServiceCapability, not here.
 */
package com.jaldeza.web.discovery.datalayer.model;

import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigValue;
import com.jaldeza.web.discovery.datalayer.annotations.UsedByConfig;

/**
 * A capability the environment offers: its id, the URI that serves it and when it last changed.
 */
public abstract class Capability {

    @EdmProperty(name = "Id", nullable = false)
    @ConfigValue
    private String id;

    @EdmProperty(name = "Uri")
    @ConfigValue
    private String uri;

    @EdmProperty(name = "LastUpdateTime")
    @ConfigValue
    private Long lastUpdateTime;

    /**
     * Declared on the base class, so every capability subclass names its link to the environment
     * "TokenServiceCapability".
     */
    @EdmNavigationProperty(name = "Environment")
    @UsedByConfig("TokenServiceCapability")
    private Environment environment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * No setter is declared here; this class only reads the value.
     */
    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public String toString() {
        // Uses the runtime subclass name, giving for example "TokenServiceCapability[id, uri]".
        return getClass().getSimpleName() + "[" + id + ", " + uri + "]";
    }
}
