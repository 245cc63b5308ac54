/*
 * Stand-in for the delivery configuration library class of this name: only the members this project calls.
 */
package com.jaldeza.delivery.configuration.xml;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * Reads an XML configuration file.
 */
public interface XMLConfigurationReader {

    /**
     * @param location a file in the working directory, or else a class path resource
     */
    Configuration readConfiguration(String location) throws ConfigurationException;
}
