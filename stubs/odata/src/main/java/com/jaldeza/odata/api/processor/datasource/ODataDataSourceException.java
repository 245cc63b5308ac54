/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.datasource;

import com.jaldeza.odata.api.ODataException;

/**
 * A data source could not perform an operation.
 */
public class ODataDataSourceException extends ODataException {

    public ODataDataSourceException(String message) {
        super(message);
    }

    public ODataDataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
