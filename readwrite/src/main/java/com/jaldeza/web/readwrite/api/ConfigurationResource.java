/*
 * Supplies an optional Configuration, which is empty when none is available, and may throw
 * ConfigurationException.
 */
package com.jaldeza.web.readwrite.api;

import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;

import java.util.Optional;

public interface ConfigurationResource {

    Optional<Configuration> getConfiguration() throws ConfigurationException;
}
