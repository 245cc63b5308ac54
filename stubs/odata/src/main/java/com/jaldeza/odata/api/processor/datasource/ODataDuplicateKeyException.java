/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.datasource;

/**
 * An entity with the same key already exists.
 */
public class ODataDuplicateKeyException extends ODataDataSourceException {

    public ODataDuplicateKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
