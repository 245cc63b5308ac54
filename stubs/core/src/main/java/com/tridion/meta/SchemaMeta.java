/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.meta;

/**
 * Metadata of a schema.
 */
public interface SchemaMeta {

    int getSchemaId();

    int getPublicationId();

    String getTitle();
}
