/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.datasource;

/**
 * The addressed entity does not exist.
 */
public class ODataEntityNotFoundException extends ODataDataSourceException {

    public ODataEntityNotFoundException(String message) {
        super(message);
    }

    public ODataEntityNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
