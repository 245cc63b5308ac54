/*
 * Reads the rules section from a freshly constructed AmbientDataConfig on every call and wraps a
 * null result in an empty Optional, which DefaultRulesEvaluator treats as rules disabled.
 */
package com.jaldeza.web.readwrite.rules;

import com.jaldeza.web.readwrite.api.ConfigurationResource;
import com.tridion.ambientdata.AmbientDataConfig;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class AmbientConfigurationResource implements ConfigurationResource {

    @Override
    public Optional<Configuration> getConfiguration() throws ConfigurationException {
        AmbientDataConfig config = new AmbientDataConfig();
        return Optional.ofNullable(config.getRulesConfiguration());
    }
}
