/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.configuration;

/**
 * A configuration file can not be read or lacks a required value.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
