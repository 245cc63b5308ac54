/*
 * Stand-in for the OData client library class of this name: only the members this project calls.
 */
package com.jaldeza.odata.client.api.exception;

/**
 * A request to the OData service failed.
 */
public class ODataClientRuntimeException extends RuntimeException {

    public ODataClientRuntimeException(String message) {
        super(message);
    }

    public ODataClientRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
