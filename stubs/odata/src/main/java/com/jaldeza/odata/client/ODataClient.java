/*
 * Stand-in for the OData client library's HTTP client: only the members this project calls.
 */
package com.jaldeza.odata.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.springframework.util.StreamUtils;

/**
 * Reads entities, binary content and action results from an OData service as JSON.
 */
public class ODataClient {

    private static final String EDM_STRING = "Edm.String";

    private final String serviceUri;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * @param serviceUri the service root, such as http://localhost:8081/content.svc
     */
    public ODataClient(String serviceUri) {
        this.serviceUri = serviceUri.endsWith("/") ? serviceUri : serviceUri + "/";
    }

    /**
     * @param entityTypeName Edm.String for a string value, else the name of a class whose EdmProperty fields are
     *                       filled from the JSON object
     * @return the entity, or null when the service has none
     */
    public Object getEntity(String entityTypeName, ODataClientQuery query) {
        byte[] content = send("GET", query.getQuery(), null);
        if (content == null) {
            return null;
        }
        try {
            JsonNode json = mapper.readTree(content);
            if (EDM_STRING.equals(entityTypeName)) {
                return json.hasNonNull("value") ? json.get("value").asText() : null;
            }
            Object entity = Class.forName(entityTypeName).newInstance();
            for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    EdmProperty property = field.getAnnotation(EdmProperty.class);
                    if (property != null && json.hasNonNull(property.name())) {
                        field.setAccessible(true);
                        field.set(entity, mapper.convertValue(json.get(property.name()), field.getType()));
                    }
                }
            }
            return entity;
        } catch (IOException | ReflectiveOperationException | IllegalArgumentException e) {
            throw new ODataClientRuntimeException("Could not read " + entityTypeName + " from " + query.getQuery(), e);
        }
    }

    /**
     * @param path a path relative to the service root
     * @return the bytes there, or null when there are none
     */
    public byte[] getBinary(String path) {
        return send("GET", path.startsWith("/") ? path.substring(1) : path, null);
    }

    /**
     * @return the value the action returns, as text
     */
    public Object performAction(ActionImportClientQuery action) {
        byte[] content = send("POST", action.getQuery(), action.getBody());
        try {
            JsonNode json = content == null ? null : mapper.readTree(content);
            return json == null || !json.hasNonNull("value") ? null : json.get("value").asText();
        } catch (IOException e) {
            throw new ODataClientRuntimeException("Could not read the result of " + action.getQuery(), e);
        }
    }

    /**
     * @return the response body, or null for 404
     */
    private byte[] send(String method, String query, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUri + query).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new ODataClientRuntimeException(method + " " + query + " answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                return StreamUtils.copyToByteArray(in);
            }
        } catch (IOException e) {
            throw new ODataClientRuntimeException(method + " " + query + " failed: " + e.getMessage(), e);
        }
    }
}
