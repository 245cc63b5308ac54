/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.service;

import com.jaldeza.odata.api.edm.registry.ODataEdmRegistry;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The OData service parts: the entity data model registry.
 */
@Configuration
public class ODataServiceConfiguration {

    @Bean
    public ODataEdmRegistry oDataEdmRegistry() {
        return new ODataEdmRegistry();
    }
}
