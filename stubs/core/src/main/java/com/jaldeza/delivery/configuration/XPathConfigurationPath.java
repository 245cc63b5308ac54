/*
 * Stand-in for the delivery configuration library class of this name: only the members this project calls.
 */
package com.jaldeza.delivery.configuration;

/**
 * An XPath expression, relative to a configuration element, that selects a child configuration.
 */
public class XPathConfigurationPath {

    private final String xpath;

    public XPathConfigurationPath(String xpath) {
        this.xpath = xpath;
    }

    String getXPath() {
        return xpath;
    }
}
