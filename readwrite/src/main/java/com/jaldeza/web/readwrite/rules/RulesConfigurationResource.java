/*
 * Reads the read/write rules from an XML file named by the rules.location property, falling back
 * to rw-rules.xml, and returns them as an Optional configuration.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.ConfigurationResource;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.XMLConfigurationReader;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class RulesConfigurationResource implements ConfigurationResource {
  private static final Logger LOG = LoggerFactory.getLogger(RulesConfigurationResource.class);

  @Value("${rules.location:rw-rules.xml}")
  private String rulesLocation;

  @Override
  public Optional<Configuration> getConfiguration() throws ConfigurationException {

    LOG.debug("Loading rules set: {}", rulesLocation);

    try {
      final XMLConfigurationReader reader = new XMLConfigurationReader();
      return Optional.of(reader.readConfiguration(rulesLocation));
    } catch (ConfigurationException e) {
      // A read failure is logged and turned into an empty Optional rather than thrown, so callers
      // must handle the case where no rules file could be read.
      LOG.warn("Could not find read/write rules: {}", e.getMessage());
      return Optional.empty();
    }
  }
}
