/*
 * Registers the read/write servlet filter with Spring Boot, alongside an application context
 * provider bean and a placeholder configurer that resolves ${...} property expressions.
 */
package com.jaldeza.web.spring.configuration;

import com.jaldeza.web.readwrite.filter.ReadWriteFilter;
import com.jaldeza.web.spring.configuration.filter.ApplicationContextProvider;

import org.springframework.boot.context.embedded.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
public class ReadWriteFilterConfiguration {

  @Bean
  public FilterRegistrationBean readWriteFilter() {
    FilterRegistrationBean registrationBean = new FilterRegistrationBean();
    ReadWriteFilter filter = new ReadWriteFilter();
    registrationBean.setFilter(filter);
    // Filters run in ascending order value, so this one follows any filter registered with a lower
    // order.
    registrationBean.setOrder(2);
    return registrationBean;
  }

  @Bean
  public ApplicationContextProvider appContextProviderForFilter() {
    return new ApplicationContextProvider();
  }

  @Bean
  public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
    return new PropertySourcesPlaceholderConfigurer();
  }
}
