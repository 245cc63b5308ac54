package com.jaldeza.web.spring.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Empty class; its only effect is scanning com.jaldeza.web.oauth for Spring components.
 */
@Configuration
@ComponentScan({"com.jaldeza.web.oauth"})
public class OAuthSpringConfiguration {
}
