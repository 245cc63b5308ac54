/*
 * Serializable OData entity listing keyword URIs for one publication, keyed only by PublicationId.
 * There are no setters, so instances are filled through the two-argument constructor; the
 * no-argument constructor leaves the list null. Equality and the hash use both the id and the
 * list, so two objects for the same publication with different URI lists are unequal.
 */
package com.jaldeza.web.content.odata.model;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.io.Serializable;
import java.util.List;

@EdmEntity(name = "KeywordURI", namespace = "Tridion.ContentDelivery", key = { "PublicationId" })
@EdmEntitySet(name = "KeywordURIs")
public class KeywordURIs implements Serializable {
	@EdmProperty(name = "PublicationId", nullable = false)
	private int publicationId;

	@EdmProperty(name = "KeywordURIs", nullable = false)
	private List<String> keywordURIs;

	public KeywordURIs() {
	}

	public KeywordURIs(final int publicationId, final List<String> keywordURIs) {
		this.publicationId = publicationId;
		this.keywordURIs = keywordURIs;
	}

	public int getPublicationId() {
		return publicationId;
	}

	public List<String> getKeywordURIs() {
		return keywordURIs;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		KeywordURIs that = (KeywordURIs) o;

		if (publicationId != that.publicationId) return false;
		if (keywordURIs != null ? !keywordURIs.equals(that.keywordURIs) : that.keywordURIs != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = publicationId;
		// Uses the usual 31-multiplier combination, and a null list contributes 0: publicationId 5
		// with a null list hashes to 155.
		result = 31 * result + (keywordURIs != null ? keywordURIs.hashCode() : 0);
		return result;
	}
}
