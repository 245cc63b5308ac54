/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.query.strategy;

import com.jaldeza.odata.api.ODataException;
import com.jaldeza.odata.api.processor.query.QueryResult;

/**
 * Runs a query tree against a data store.
 */
public interface QueryOperationStrategy {

    QueryResult execute() throws ODataException;
}
