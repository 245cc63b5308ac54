/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.broker.querying;

/**
 * Type of a custom metadata value.
 */
public enum MetadataType {
    STRING, FLOAT, DATE
}
