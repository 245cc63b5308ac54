/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.datasource;

/**
 * A single-valued navigation property already holds a link.
 */
public class ODataEntityAlreadyLinkedException extends ODataDataSourceException {

    public ODataEntityAlreadyLinkedException(String message) {
        super(message);
    }
}
