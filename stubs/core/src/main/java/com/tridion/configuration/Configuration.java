/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.configuration;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One element of an XML configuration file: its attributes and child elements.
 */
public class Configuration {

    private final Element element;

    public Configuration(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public boolean hasAttribute(String name) {
        return element.hasAttribute(name);
    }

    /**
     * @throws ConfigurationException when the attribute is absent
     */
    public String getAttribute(String name) throws ConfigurationException {
        if (!hasAttribute(name)) {
            throw new ConfigurationException("Attribute " + name + " is missing on " + element.getTagName());
        }
        return element.getAttribute(name);
    }

    public String getAttribute(String name, String defaultValue) {
        return hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    public int getAttributeAsInt(String name, int defaultValue) {
        return hasAttribute(name) ? Integer.parseInt(element.getAttribute(name).trim()) : defaultValue;
    }

    public boolean getBooleanValue(String name, boolean defaultValue) {
        return hasAttribute(name) ? Boolean.parseBoolean(element.getAttribute(name).trim()) : defaultValue;
    }

    public boolean hasChild(String name) {
        return getChild(name) != null;
    }

    /**
     * @return the first child element of that name, or null
     */
    public Configuration getChild(String name) {
        List<Configuration> children = getChildrenByName(name);
        return children.isEmpty() ? null : children.get(0);
    }

    public List<Configuration> getChildrenByName(String name) {
        List<Configuration> children = new ArrayList<>();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getNodeName())) {
                children.add(new Configuration((Element) node));
            }
        }
        return children;
    }
}
