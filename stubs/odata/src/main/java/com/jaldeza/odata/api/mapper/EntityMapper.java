/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.mapper;

import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.processor.datasource.ODataDataSourceException;

/**
 * Converts between OData entities and data store entities.
 *
 * @param <O> OData entity type
 * @param <D> data store entity type
 */
public interface EntityMapper<O, D> {

    D convertODataEntityToDS(O odataEntity, EntityDataModel entityDataModel) throws ODataDataSourceException;

    <R> R convertDSEntityToOData(D dsEntity, Class<R> odataClass, EntityDataModel entityDataModel)
            throws ODataDataSourceException;
}
