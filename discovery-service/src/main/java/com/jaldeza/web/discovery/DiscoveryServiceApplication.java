package com.jaldeza.web.discovery;

import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem;
import com.jaldeza.web.oauth.validator.OAuth2RequestValidator;
import com.tridion.ambientdata.web.AmbientDataServletFilter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

/**
 * Starts the discovery web service; {@code --auto-register} registers the token service from
 * cd_storage_conf.xml. DiscoveryServiceControllerConfiguration is found by scanning, so its imports are read
 * without loading the classes that optional health indicators refer to.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EntityScan(basePackageClasses = JPAConfigurationItem.class)
@ComponentScan("com.jaldeza.web.spring.configuration")
public class DiscoveryServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(DiscoveryServiceApplication.class, args);
    }

    /**
     * The ambient data framework's filter with the OAuth validator, ahead of the read/write filter.
     */
    @Bean
    public FilterRegistrationBean ambientDataFilter() {
        FilterRegistrationBean registrationBean = new FilterRegistrationBean(new AmbientDataServletFilter());
        registrationBean.addInitParameter(AmbientDataServletFilter.REQUEST_VALIDATOR, OAuth2RequestValidator.class.getName());
        registrationBean.setOrder(1);
        return registrationBean;
    }
}
