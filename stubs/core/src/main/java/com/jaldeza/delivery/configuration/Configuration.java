/*
 * Stand-in for the delivery configuration library class of this name: only the members this project calls.
 */
package com.jaldeza.delivery.configuration;

import com.tridion.configuration.ConfigurationHelper;

import java.util.List;

import org.w3c.dom.Element;

/**
 * One element of an XML configuration file; its values are its attributes.
 */
public class Configuration {

    private final com.tridion.configuration.Configuration element;

    public Configuration(Element element) {
        this.element = new com.tridion.configuration.Configuration(element);
    }

    /**
     * @return the first child element of that name, or null
     */
    public Configuration getConfiguration(String name) {
        com.tridion.configuration.Configuration child = element.getChild(name);
        return child == null ? null : new Configuration(child.getElement());
    }

    /**
     * @throws ConfigurationException when nothing matches the path
     */
    public Configuration getConfiguration(XPathConfigurationPath path) throws ConfigurationException {
        List<com.tridion.configuration.Configuration> matches = ConfigurationHelper.getConfigurations(element, path.getXPath());
        if (matches.isEmpty()) {
            throw new ConfigurationException("No configuration at " + path.getXPath());
        }
        return new Configuration(matches.get(0).getElement());
    }

    public boolean hasValue(String name) {
        return element.hasAttribute(name);
    }

    /**
     * @throws ConfigurationException when the value is absent
     */
    public ConfigurationValue getValue(String name) throws ConfigurationException {
        if (!hasValue(name)) {
            throw new ConfigurationException("Value " + name + " is missing");
        }
        return new ConfigurationValue(element.getAttribute(name, null));
    }
}
