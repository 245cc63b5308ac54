/*
 * Immutable value holding a schema's publication id, schema id and title for Tridion's SchemaMeta
 * interface. All three fields take part in equals and hashCode, so two instances match only when
 * both ids and the title are equal, with titles compared null-safely.
 */
package com.jaldeza.web.model;

import com.tridion.meta.SchemaMeta;

import java.util.Objects;

public class SchemaMetaImpl implements SchemaMeta {

	private final int publicationId;

	private final int schemaId;

	private final String title;

	public SchemaMetaImpl(int publicationId, int schemaId, String title) {
		this.publicationId = publicationId;
		this.schemaId = schemaId;
		this.title = title;
	}

	@Override
	public int getSchemaId() {
		return schemaId;
	}

	@Override
	public int getPublicationId() {
		return publicationId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// An exact class match is required, so an instance of a subclass never equals a
		// SchemaMetaImpl.
		if (o == null || getClass() != o.getClass()) return false;
		SchemaMetaImpl that = (SchemaMetaImpl) o;
		return Objects.equals(publicationId, that.publicationId) && Objects.equals(schemaId, that.schemaId) && Objects.equals(title, that.title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(publicationId, schemaId, title);
	}
}
