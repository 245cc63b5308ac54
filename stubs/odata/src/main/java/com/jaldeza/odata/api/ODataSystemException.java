/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api;

/**
 * An unexpected internal failure.
 */
public class ODataSystemException extends RuntimeException {

    public ODataSystemException(String message) {
        super(message);
    }

    public ODataSystemException(String message, Throwable cause) {
        super(message, cause);
    }
}
