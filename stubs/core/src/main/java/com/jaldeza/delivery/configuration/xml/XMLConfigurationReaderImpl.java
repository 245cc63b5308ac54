/*
 * Stand-in for the delivery configuration library class of this name: only the members this project calls.
 */
package com.jaldeza.delivery.configuration.xml;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationException;

/**
 * Reads the file with the XML parser of the framework configuration stand-in.
 */
public class XMLConfigurationReaderImpl implements XMLConfigurationReader {

    @Override
    public Configuration readConfiguration(String location) throws ConfigurationException {
        try {
            return new Configuration(new com.tridion.configuration.XMLConfigurationReader().readConfiguration(location).getElement());
        } catch (com.tridion.configuration.ConfigurationException e) {
            throw new ConfigurationException(e.getMessage(), e);
        }
    }
}
