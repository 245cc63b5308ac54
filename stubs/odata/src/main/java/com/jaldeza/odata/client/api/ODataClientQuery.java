/*
 * Stand-in for the OData client library class of this name: only the members this project calls.
 */
package com.jaldeza.odata.client.api;

/**
 * A query a client sends to an OData service.
 */
public interface ODataClientQuery {

    /**
     * @return the query text, relative to the service root
     */
    String getQuery();

    Class<?> getEntityType();

    String getCacheKey();

    boolean isStreamingSupport();
}
