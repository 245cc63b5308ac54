/*
 * Stand-in for the OData framework class of this name: only the members this project calls.
 */
package com.jaldeza.odata.api.processor.datasource;

/**
 * A data source whose writes belong to one transaction.
 */
public interface TransactionalDataSource extends DataSource {

    boolean commit();

    void rollback();

    boolean isActive();
}
