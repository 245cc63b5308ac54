/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.datasource;

import com.jaldeza.odata.api.ODataException;
import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.parser.ODataUri;
import com.jaldeza.odata.api.processor.link.ODataLink;

/**
 * Writes entities and links of the types a DataSourceProvider is suitable for.
 */
public interface DataSource {

    Object create(ODataUri uri, Object entity, EntityDataModel entityDataModel) throws ODataException;

    Object update(ODataUri uri, Object entity, EntityDataModel entityDataModel) throws ODataException;

    void delete(ODataUri uri, EntityDataModel entityDataModel) throws ODataException;

    void createLink(ODataUri uri, ODataLink link, EntityDataModel entityDataModel) throws ODataException;

    void deleteLink(ODataUri uri, ODataLink link, EntityDataModel entityDataModel) throws ODataException;

    /**
     * @return a data source whose writes commit or roll back together
     */
    TransactionalDataSource startTransaction();
}
