/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.configuration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XPath look-ups in a configuration; a path starting with / is taken from the document root.
 */
public final class ConfigurationHelper {

    private ConfigurationHelper() {
    }

    private static NodeList select(Configuration config, String xpath) {
        try {
            return (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(xpath, config.getElement(), XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException("Invalid XPath " + xpath, e);
        }
    }

    public static String getStringValue(Configuration config, String xpath, String defaultValue) {
        NodeList nodes = select(config, xpath);
        return nodes.getLength() == 0 ? defaultValue : nodes.item(0).getNodeValue().trim();
    }

    public static int getIntValue(Configuration config, String xpath, int defaultValue) {
        String value = getStringValue(config, xpath, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public static boolean getBooleanValue(Configuration config, String xpath, boolean defaultValue) {
        String value = getStringValue(config, xpath, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static List<Configuration> getConfigurations(Configuration config, String xpath) {
        NodeList nodes = select(config, xpath);
        List<Configuration> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element) {
                result.add(new Configuration((Element) nodes.item(i)));
            }
        }
        return result;
    }

    /**
     * @throws ConfigurationException when no element matches
     */
    public static Configuration getConfiguration(Configuration config, String xpath) throws ConfigurationException {
        List<Configuration> matches = getConfigurations(config, xpath);
        if (matches.isEmpty()) {
            throw new ConfigurationException("No configuration at " + xpath);
        }
        return matches.get(0);
    }
}
