/*
 * Builds the relative OData V2 request string for one entity class. The string is an entity-set or
 * singleton name, then an optional URL-encoded key segment, then an optional /$count segment, then
 * $filter, $expand and free query options after a single "?". The Builder collects these pieces
 * and hands its own map and list objects to the constructor. getQuery then assembles the text
 * through generateParameters and the generate* helpers. The same string is used as the cache key
 * and inside toString, and equals and hashCode let equivalent queries be matched.
 */
package com.jaldeza.web.content.client.impl;

import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmSingleton;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.odata.util.edm.EntityDataModelUtil;
import com.tridion.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Implementation of the {@link ODataClientQuery} interface.
 *
 */
public class ODataV2ClientQuery implements ODataClientQuery {

    /**
     * Multiplier used to fold each field's hash into the running result in hashCode.
     */
    public static final int HASH = 31;

    /**
     * The OData V2 Query standard uses the following parameters for expanding or filtering the query.
     */
    protected static final String EXPAND_PREFIX  = "$expand=";
    protected static final String FILTER_PREFIX = "$filter=";
    protected static final String COUNT_QUERY = "$count";

    /**
     * Required: the constructor rejects a null type, and getEdmEntityName reads its annotations to
     * name the endpoint.
     */
    private final Class<?> entityType;
    /**
     * Key name/value pairs in insertion order; null when no key was given, which
     * generateEntityFilter treats as "no key segment".
     */
    private Map<String, String> entityParameterMap;
    private String filterParameter;
    private List<String> expandParameters;
    private Map<String, String> queryParameterMap;
    /**
     * Only reported through isStreamingSupport; it takes no part in the query text, the cache key
     * or equals.
     */
    private boolean streaming;
    /**
     * When set, the path gains "/$count" and getEntityType reports Integer instead of the entity
     * class.
     */
    private  boolean count;

    /**
     * The builder's map and list objects are kept by reference, so further calls on the same
     * Builder after build() change this query too.
     */
    public ODataV2ClientQuery(Builder builder) {
        if (builder.entityType == null) {
            throw new IllegalArgumentException("EntityType shouldn't be null");
        }
        this.entityType = builder.entityType;
        this.entityParameterMap = builder.entityParameterMap;
        this.filterParameter = builder.filteringParameter;
        this.expandParameters = builder.expandParameters;
        this.queryParameterMap = builder.queryParameterMap;
        this.streaming = builder.streaming;
        this.count = builder.count;
    }

    /**
     * For example, BinaryContent with no options yields just "BinaryContents"; with the count flag
     * it yields "BinaryContents/$count".
     */
    public String getQuery() {

        Optional<String> generatedParameters = generateParameters();

        if (generatedParameters.isPresent()) {
            return getEdmEntityName() + generatedParameters.get();
        } else {
            return getEdmEntityName();
        }
    }

    public String getEdmEntityName() {
        EdmEntitySet edmEntitySet = entityType.getAnnotation(EdmEntitySet.class);
        String entityName = entityType.getSimpleName();
        if (edmEntitySet != null) {
            entityName = edmEntitySet.name();
            if (entityName == null || entityName.isEmpty()) {
                entityName = edmEntitySet.value();
                if (entityName == null || entityName.isEmpty()) {
                    entityName = EntityDataModelUtil.pluralize(entityType.getSimpleName());
                }
            }
            return entityName;
        }
        // entityName still holds the simple class name here, so the singleton's value is used only
        // when that name is empty, as for an anonymous class.
        EdmSingleton singleton = entityType.getAnnotation(EdmSingleton.class);
        if (singleton != null) {
            if (entityName == null || entityName.isEmpty()) {
                entityName = singleton.value();
            }
            return entityName;
        } else {
            // Neither annotation is present, so there is no endpoint name; this surfaces from
            // getQuery, getCacheKey and toString, not from the constructor.
            throw new ODataClientRuntimeException("There is no an odata endpoint for provided class. "
                    + "@EdmEntitySet or @EdmSingleton annotation is not present on this type");
        }
    }

    @Override
    public Class<?> getEntityType() {
        // A count request answers with a number, so callers deserialize the response as Integer
        // rather than as the entity class.
        if (count) {
            return Integer.class;
        }
        return entityType;
    }

    /**
     * Two queries that render the same text share a cache entry even if their streaming flags
     * differ.
     */
    @Override
    public String getCacheKey() {
        return getQuery();
    }

    @Override
    public boolean isStreamingSupport() {
        return streaming;
    }

    /**
     * Segments are appended in a fixed order: key, then /$count, then "?" followed by filter,
     * expand and query options joined with "&". For example, key {Id=5}, filter "Name eq 'x'",
     * expand [A, B] and query {$top=10} give
     * "%28Id%3D5%29?$filter=Name+eq+%27x%27&$expand=A%2CB&$top=10".
     */
    protected Optional<String> generateParameters() {

        // queryParameterMap comes from the Builder, which starts it as an empty HashMap, so
        // emptiness rather than null is the test for it here.
        if ((entityParameterMap == null) && (expandParameters == null) && (queryParameterMap.isEmpty())
                && StringUtils.isEmpty(filterParameter)  && !count) {
            return Optional.empty();
        }
        StringBuilder parameters = new StringBuilder();
        Optional<String> entityParametersAsString = generateEntityFilter();
        Optional<String> countParametersAsString = generateCountParameter();
        Optional<String> filterParameterAsString = generateFilterParameter();
        Optional<String> expandParameterAsString = generateExpandParameter();
        Optional<String> queryParameterAsString = generateQueryParameter();
        if (entityParametersAsString.isPresent()) {
            parameters.append(entityParametersAsString.get());
        }
        if (countParametersAsString.isPresent()) {
            parameters.append(countParametersAsString.get());
        }
        // "?" is written only when at least one option exists, so a key-only or count-only query
        // has no trailing "?".
        if (filterParameterAsString.isPresent() || expandParameterAsString.isPresent()
                || queryParameterAsString.isPresent()) {
            parameters.append("?");
            boolean useAmp = false;  // determine & between queries string
            if (filterParameterAsString.isPresent()) {
                parameters.append(filterParameterAsString.get());
                useAmp = true;
            }
            if (expandParameterAsString.isPresent()) {
                appendAmp(parameters, useAmp);
                parameters.append(expandParameterAsString.get());
                useAmp = true;
            }
            if (queryParameterAsString.isPresent()) {
                appendAmp(parameters, useAmp);
                parameters.append(queryParameterAsString.get());
            }

        }
        return Optional.of(parameters.toString());
    }

    /**
     * Adds "&" only when an earlier option was already written, so the first option follows "?"
     * directly; it returns the same builder it was given.
     */
    private StringBuilder appendAmp(StringBuilder parameters, boolean useAmp) {
        if (useAmp) {
            parameters.append("&");
        }
        return parameters;
    }

    /**
     * An empty map gives no segment, and values are inserted as given, so any literal quoting must
     * already be in the value passed to the Builder.
     */
    protected Optional<String> generateEntityFilter() {
        // each entity id stored in entityParameterMap as key and value pair
        // all entity parameters are joined as "(key=value,otherKey=otherValue)"
        if (entityParameterMap != null && !entityParameterMap.isEmpty()) {
            String entityParameters = "(" + entityParameterMap.entrySet().stream()
                    .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                    .collect(Collectors.joining(",")) + ")";

            return Optional.of(encodeParameters(entityParameters));
        }

        return Optional.empty();
    }

    protected Optional<String> generateCountParameter() {
        // The count segment is appended right after the entity path
        if (!count) {
            return Optional.empty();
        }
        return Optional.of("/" + COUNT_QUERY);
    }

    /**
     * The filter text is encoded as a single value, so spaces become "+" and single quotes "%27",
     * while the "$filter=" prefix stays literal.
     */
    protected Optional<String> generateFilterParameter() {
        return StringUtils.isEmpty(filterParameter) ?
                Optional.empty() : Optional.of(FILTER_PREFIX + encodeParameters(filterParameter));
    }

    /**
     * Entries are joined with "," in call order before encoding, so the comma arrives as "%2C";
     * duplicates are kept.
     */
    protected Optional<String> generateExpandParameter() {
        if (expandParameters != null && !expandParameters.isEmpty()) {
            return Optional.of(EXPAND_PREFIX + encodeParameters(expandParameters.stream()
                    .collect(Collectors.joining(","))));
        }
        return Optional.empty();
    }

    /**
     * Only values are encoded, so keys such as "$top" go out verbatim; entry order follows the
     * map's iteration order, which for the Builder's HashMap is not insertion order.
     */
    protected Optional<String> generateQueryParameter() {

        if (queryParameterMap != null && !queryParameterMap.isEmpty()) {
            String entityParameters = queryParameterMap.entrySet().stream()
                    .map(entry -> String.format("%s=%s", entry.getKey(), encodeParameters(entry.getValue())))
                    .collect(Collectors.joining("&"));
            return Optional.of(entityParameters);
        }
        return Optional.empty();

    }

    /**
     * Uses URLEncoder's form-encoding rules with UTF-8; a null input yields an empty string, and
     * the checked encoding exception is rethrown as ODataClientRuntimeException.
     */
    protected String encodeParameters(String parameters) {
        if (parameters != null) {
            try {
                return URLEncoder.encode(parameters, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                throw new ODataClientRuntimeException("Failed to encode query parameter " + parameters);
            }
        }
        return "";
    }

    /**
     * Compares entity type, count flag, filter text, expand list (order-sensitive), query options and entity
     * parameters.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ODataV2ClientQuery that = (ODataV2ClientQuery) o;
        // The streaming flag is left out, as in getCacheKey, so queries differing only in
        // streaming are equal.
        if (!entityType.equals(that.entityType) || count != that.count) {
            return false;
        }
        if (queryParameterMap == null ? that.queryParameterMap != null
                : !queryParameterMap.equals(that.queryParameterMap)) {
            return false;
        }
        if (filterParameter == null ? that.filterParameter != null : !filterParameter.equals(that.filterParameter)) {
            return false;
        }
        if (expandParameters == null ? that.expandParameters != null
                : !expandParameters.equals(that.expandParameters)) {
            return false;
        }

        return entityParameterMap == null
                ? that.entityParameterMap == null : entityParameterMap.equals(that.entityParameterMap);
    }


    /**
     * Hashes a subset of the fields equals compares, so equal queries always hash alike, while
     * queries differing only in filter, options or count share a hash.
     */
    @Override
    public int hashCode() {
        int result = entityType.hashCode();
        result = HASH * result + (entityParameterMap == null ? 0 : entityParameterMap.hashCode());
        result = HASH * result + (expandParameters == null ? 0 : expandParameters.hashCode());
        return result;
    }

    /**
     * Calls getQuery, so it throws the same exception as getEdmEntityName for a class with neither
     * annotation.
     */
    @Override
    public String toString() {
        return String.format("ODataClientQuery[%s]", getQuery());
    }


    /**
     * Every setter returns this for chaining; build() may be called more than once, but each
     * result shares this builder's collections.
     */
    public static class Builder {

        private Class<?> entityType;
        private List<String> expandParameters;
        private Map<String, String> entityParameterMap;
        private String filteringParameter;
        private Map<String, String> queryParameterMap = new HashMap<>();
        private boolean streaming ;
        private boolean count;


        /**
         * Add entity type class
         *
         * @param entityType entity class
         * @return modified {@link Builder}
         */
        public Builder withEntityType(Class<?> entityType) {
            this.entityType = entityType;
            return this;
        }

        /**
         * Add entity id parameter
         * @param entityParameterName parameter name
         * @param entityParameterValue parameter value
         * @return modified {@link Builder}
         */
        public Builder withEntityParameterMap(String entityParameterName, String entityParameterValue) {
            // The LinkedHashMap keeps key parts in call order; repeating a name replaces its
            // earlier value without moving it.
            if (this.entityParameterMap == null) {
                this.entityParameterMap = new LinkedHashMap<>();
            }
            this.entityParameterMap.put(entityParameterName, entityParameterValue);
            return this;
        }

        /**
         * Add query parameter(s)
         * @param parameters query parameter
         * @return modified {@link Builder}
         */
        public Builder addQueryParameters(Map<String, String> parameters) {
            // Later maps overwrite values for keys already present; null or empty input is
            // ignored.
            if (parameters != null && parameters.size() > 0) {
                queryParameterMap.putAll(parameters);
            }
            return this;
        }

        /**
         * Add expand parameter(s)
         * @param expandParameter expand parameter
         * @return modified builder of {@link Builder}
         */
        public Builder withExpandParameters(String expandParameter) {
            // Each call appends one entry, so the order of calls is the order inside $expand.
            if (this.expandParameters == null) {
                this.expandParameters = new ArrayList<>();
            }
            this.expandParameters.add(expandParameter);
            return this;
        }

        /**
         * Set filtering parameter
         * @param filteringParameterParam filter parameter
         * @return modified {@link Builder}
         */
        public Builder withFilteringParameter(String filteringParameterParam) {
            this.filteringParameter = filteringParameterParam;
            return this;
        }

        /**
         * Set flag that query is required to be streaming enabled
         * @param streamingSupport is query required be streaming enabled
         * @return modified {@link Builder}
         */
        public Builder withStreamingSupport(boolean streamingSupport) {
            this.streaming = streamingSupport;
            return this;
        }

        /**
         * Set flag that query is required to return count of entities instead of the entities
         * @param countQuery is query required to return count of entities
         * @return modified {@link Builder}
         */
        public Builder withCountQuery(boolean countQuery) {
            this.count = countQuery;
            return this;
        }

        /**
         * Builds the {@link ODataV2ClientQuery}
         */
        public ODataClientQuery build() {

            // Throws IllegalArgumentException if no non-null entity class was set through
            // withEntityType.
            return new ODataV2ClientQuery(this);
        }
    }


}
