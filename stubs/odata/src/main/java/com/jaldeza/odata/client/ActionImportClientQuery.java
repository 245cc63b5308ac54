/*
 * Stand-in for the OData client library class of this name: only the members this project calls.
 */
package com.jaldeza.odata.client;

import com.jaldeza.odata.client.api.ODataClientQuery;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A call of an action import, sent with POST; each parameter value is raw JSON, such as "\"text\"" or "true".
 */
public final class ActionImportClientQuery implements ODataClientQuery {

    private final Class<?> returnType;

    private final String actionName;

    private final Map<String, String> parameters;

    private ActionImportClientQuery(Builder builder) {
        this.returnType = builder.returnType;
        this.actionName = builder.actionName;
        this.parameters = builder.parameters;
    }

    @Override
    public String getQuery() {
        return actionName;
    }

    @Override
    public Class<?> getEntityType() {
        return returnType;
    }

    @Override
    public String getCacheKey() {
        return actionName + getBody();
    }

    @Override
    public boolean isStreamingSupport() {
        return false;
    }

    /**
     * @return the JSON object of the parameters
     */
    public String getBody() {
        return parameters.entrySet().stream().map(entry -> "\"" + entry.getKey() + "\":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    /**
     * Collects the action name, its parameters and the result type.
     */
    public static class Builder {

        private Class<?> returnType;

        private String actionName;

        private final Map<String, String> parameters = new LinkedHashMap<>();

        public Builder withReturnType(Class<?> type) {
            this.returnType = type;
            return this;
        }

        public Builder withActionName(String name) {
            this.actionName = name;
            return this;
        }

        /**
         * @param rawJsonValue the value as JSON text
         */
        public Builder withActionParameter(String name, String rawJsonValue) {
            parameters.put(name, rawJsonValue);
            return this;
        }

        public ActionImportClientQuery build() {
            return new ActionImportClientQuery(this);
        }
    }
}
