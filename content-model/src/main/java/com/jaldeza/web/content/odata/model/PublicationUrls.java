/*
 * Serializable OData entity holding the URLs mapped to one publication, keyed by PublicationId and
 * exposed under the EDM property name Urls. The one-argument constructor sets only the list,
 * leaving publicationId at 0 until setPublicationId is called. equals and hashCode compare both
 * fields, so setters should not be called while an instance sits in a hash-based collection,
 * because any change alters its hash.
 */
package com.jaldeza.web.content.odata.model;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.io.Serializable;
import java.util.List;

@EdmEntity(name = "PublicationUrl", namespace = "Tridion.ContentDelivery", key = { "PublicationId" })
@EdmEntitySet(name = "PublicationUrls")
public class PublicationUrls implements Serializable {
	@EdmProperty(name = "PublicationId", nullable = false)
	private int publicationId;

	@EdmProperty(name = "Urls", nullable = false)
	private List<String> publicationUrls;

	public PublicationUrls() {
	}

	public PublicationUrls(List<String> mappings) {
		publicationUrls = mappings;
	}

	public List<String> getPublicationUrls() {
		return publicationUrls;
	}

	public void setPublicationUrls(List<String> publicationUrls) {
		this.publicationUrls = publicationUrls;
	}

	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PublicationUrls that = (PublicationUrls) o;

		if (publicationId != that.publicationId) return false;
		if (publicationUrls != null ? !publicationUrls.equals(that.publicationUrls) : that.publicationUrls != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = publicationId;
		// A null list contributes 0: publicationId 7 with a null list gives 217.
		result = 31 * result + (publicationUrls != null ? publicationUrls.hashCode() : 0);
		return result;
	}
}
