/*
 * Stand-in for the OData client library class of this name: only the members this project calls.
 */
package com.jaldeza.odata.client;

import com.jaldeza.odata.client.api.ODataClientQuery;

/**
 * A call of a function import, read with GET.
 */
public final class FunctionImportClientQuery implements ODataClientQuery {

    private final Class<?> entityType;

    private final String functionName;

    private FunctionImportClientQuery(Builder builder) {
        this.entityType = builder.entityType;
        this.functionName = builder.functionName;
    }

    @Override
    public String getQuery() {
        return functionName;
    }

    @Override
    public Class<?> getEntityType() {
        return entityType;
    }

    @Override
    public String getCacheKey() {
        return functionName;
    }

    @Override
    public boolean isStreamingSupport() {
        return false;
    }

    /**
     * Collects the function name and the result type.
     */
    public static class Builder {

        private Class<?> entityType;

        private String functionName;

        public Builder withEntityType(Class<?> type) {
            this.entityType = type;
            return this;
        }

        public Builder withFunctionName(String name) {
            this.functionName = name;
            return this;
        }

        public FunctionImportClientQuery build() {
            return new FunctionImportClientQuery(this);
        }
    }
}
