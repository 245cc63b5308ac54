package com.jaldeza.web.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers components in com.jaldeza.web.readwrite and its subpackages, such as
 * RulesConfigurationResource.
 */
@Configuration
@ComponentScan("com.jaldeza.web.readwrite")
public class ReadWriteSpringConfiguration {
}
