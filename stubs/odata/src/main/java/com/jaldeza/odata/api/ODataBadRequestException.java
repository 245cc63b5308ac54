/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api;

/**
 * The request is malformed or refers to something that does not exist.
 */
public class ODataBadRequestException extends ODataException {

    public ODataBadRequestException(String message) {
        super(message);
    }
}
