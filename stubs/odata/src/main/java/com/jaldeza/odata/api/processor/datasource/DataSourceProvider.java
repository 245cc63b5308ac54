/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.datasource;

import com.jaldeza.odata.api.ODataException;
import com.jaldeza.odata.api.parser.TargetType;
import com.jaldeza.odata.api.processor.query.QueryOperation;
import com.jaldeza.odata.api.processor.query.strategy.QueryOperationStrategy;
import com.jaldeza.odata.api.service.ODataRequestContext;

/**
 * Serves the entity types it is suitable for: queries through a strategy, writes through a data source.
 */
public interface DataSourceProvider {

    boolean isSuitableFor(ODataRequestContext requestContext, String entityType) throws ODataDataSourceException;

    DataSource getDataSource(ODataRequestContext requestContext);

    QueryOperationStrategy getStrategy(ODataRequestContext requestContext, QueryOperation operation,
                                       TargetType expectedODataEntityType) throws ODataException;
}
