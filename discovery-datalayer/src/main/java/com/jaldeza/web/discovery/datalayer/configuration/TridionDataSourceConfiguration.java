package com.jaldeza.web.discovery.datalayer.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

/**
 * Spring Configuration to setup the Tridion datasource components.
 */
@Configuration
@ImportResource("classpath*:/META-INF/spring/cd-core.xml")
@ComponentScan({"com.tridion.storage", "com.tridion.broker.querying.generators.dao", "com.jaldeza.web.discovery.datalayer",
        "com.jaldeza.web.discovery.jpa"})
public class TridionDataSourceConfiguration {
}
