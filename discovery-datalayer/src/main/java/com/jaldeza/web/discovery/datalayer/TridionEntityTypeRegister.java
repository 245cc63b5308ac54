/*
 * Registers the full list of OData entity classes from EntitiesRegistry with the injected
 * ODataEdmRegistry once the bean's dependencies are set.
 */
package com.jaldeza.web.discovery.datalayer;

import com.jaldeza.odata.api.edm.registry.ODataEdmRegistry;
import com.jaldeza.web.discovery.datalayer.model.EntitiesRegistry;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers entity classes to the {@link ODataEdmRegistry}.
 */
@Component
public class TridionEntityTypeRegister {

    private static final Logger LOG = LoggerFactory.getLogger(TridionEntityTypeRegister.class);

    @Autowired
    private ODataEdmRegistry oDataEdmRegistry;

    /**
     * Register the entity classes for OData.
     */
    @PostConstruct
    public void registerEntities() {
        LOG.debug("Registering entity data models");
        // This runs once, after injection, as the bean's post-construct step.
        oDataEdmRegistry.registerClasses(EntitiesRegistry.ALL_EDM_ENTITIES);
    }

}
