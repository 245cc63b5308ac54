/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.edm;

import com.jaldeza.odata.api.ODataException;

/**
 * A class or name is not part of the entity data model.
 */
public class ODataEdmException extends ODataException {

    public ODataEdmException(String message) {
        super(message);
    }
}
