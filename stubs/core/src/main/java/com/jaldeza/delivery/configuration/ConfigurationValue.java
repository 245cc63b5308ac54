/*
 * Stand-in for the delivery configuration library class of this name: only the members this project calls.
 */
package com.jaldeza.delivery.configuration;

/**
 * A configuration value, as read from an attribute.
 */
public class ConfigurationValue {

    private final String value;

    ConfigurationValue(String value) {
        this.value = value;
    }

    public String asString() {
        return value;
    }
}
