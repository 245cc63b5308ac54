/*
 * Serializable OData entity in the Tridion.ContentDelivery namespace, exposed as the
 * ComponentPresentations set, holding one rendered presentation's content and optional metadata.
 * The EDM annotations map each private field to a named property. The three non-nullable ints
 * together form the composite key, so instances with the same publication, component and template
 * ids address the same entity. The Meta field is a navigation property to
 * ComponentPresentationMeta, which uses the same three key properties. Getters and setters only
 * read and write fields, with no validation or defaults.
 */
package com.jaldeza.web.content.odata.model;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.io.Serializable;

@EdmEntity(name = "ComponentPresentation", namespace = "Tridion.ContentDelivery",
		key = { "PublicationId", "ComponentId", "ComponentTemplateId" })
@EdmEntitySet(name = "ComponentPresentations")
public class ComponentPresentation implements Serializable {
	@EdmProperty(name = "PublicationId", nullable = false)
	private int publicationId;

	@EdmProperty(name = "ComponentId", nullable = false)
	private int componentId;

	@EdmProperty(name = "ComponentTemplateId", nullable = false)
	private int componentTemplateId;

	// Marked non-nullable for the EDM model, but nothing in this class enforces that, so callers
	// must set it before the entity is served.
	@EdmProperty(name = "Content", nullable = false)
	private String content;

	// Declared as a navigation property rather than a plain property, so it links to a separate
	// ComponentPresentationMeta entity; it may be null.
	@EdmNavigationProperty(name = "Meta", nullable = true)
	private ComponentPresentationMeta meta;

	@EdmProperty(name = "FileLocation", nullable = true)
	private String fileLocation;

	@EdmProperty(name = "ComponentPresentationTypeName", nullable = true)
	private String componentPresentationTypeName;

	@EdmProperty(name = "XsltContent", nullable = true)
	private String xsltContent;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ComponentPresentationMeta getMeta() {
		return meta;
	}

	public void setMeta(ComponentPresentationMeta meta) {
		this.meta = meta;
	}

	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
	}

	public int getComponentId() {
		return componentId;
	}

	public void setComponentId(int componentId) {
		this.componentId = componentId;
	}

	public int getComponentTemplateId() {
		return componentTemplateId;
	}

	public void setComponentTemplateId(int componentTemplateId) {
		this.componentTemplateId = componentTemplateId;
	}

	public String getFileLocation() {
		return fileLocation;
	}

	public void setFileLocation(String fileLocation) {
		this.fileLocation = fileLocation;
	}

	public String getComponentPresentationTypeName() {
		return componentPresentationTypeName;
	}

	public void setComponentPresentationTypeName(String componentPresentationTypeName) {
		this.componentPresentationTypeName = componentPresentationTypeName;
	}

	public String getXsltContent() {
		return xsltContent;
	}

	public void setXsltContent(String xsltContent) {
		this.xsltContent = xsltContent;
	}
}
