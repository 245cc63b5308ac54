/*
 * Sets up Spring MVC for the discovery service by importing OData service, data source and
 * health-indicator configuration. It also scans the controller and configuration packages, so the
 * controller is picked up, and registers a version filter bean.
 */
package com.jaldeza.web.spring.configuration;

import com.jaldeza.odata.service.ODataServiceConfiguration;
import com.jaldeza.web.discovery.datalayer.configuration.TridionDataSourceConfiguration;
import com.tridion.versioning.VersionFilter;

import org.springframework.boot.actuate.autoconfigure.HealthIndicatorAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@Configuration @EnableWebMvc
@Import({ODataServiceConfiguration.class, TridionDataSourceConfiguration.class, HealthIndicatorAutoConfiguration.class})
@ComponentScan({"com.jaldeza.web.discovery.controller", "com.jaldeza.web.spring.configuration"})
public class DiscoveryServiceControllerConfiguration {

    // Singleton by Spring's default scope, so every injection point shares this one VersionFilter
    // instance.
    @Bean
    public VersionFilter versionFilter() {
        return new VersionFilter();
    }

}
