/*
 * OData entity for a component presentation's metadata that also implements the Tridion
 * ComponentPresentationMeta interface, so one object can serve both the EDM model and code
 * expecting the Tridion type. Its key repeats the three ids of ComponentPresentation, which lets
 * that entity's Meta navigation property resolve to it. Accessors are plain field reads and
 * writes.
 */
package com.jaldeza.web.content.odata.model;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;

import java.io.Serializable;

@EdmEntity(name = "ComponentPresentationMeta", namespace = "Tridion.ContentDelivery",
		key = { "PublicationId", "ComponentId", "ComponentTemplateId" })
@EdmEntitySet(name = "ComponentPresentationMetas")
public class ComponentPresentationMeta implements com.tridion.meta.ComponentPresentationMeta, Serializable {
	@EdmProperty(name = "PublicationId", nullable = false)
	private int publicationId;

	@EdmProperty(name = "ComponentId", nullable = false)
	private int componentId;

	// Stored as templateId in Java but published under the EDM name ComponentTemplateId, matching
	// the key property of ComponentPresentation.
	@EdmProperty(name = "ComponentTemplateId", nullable = false)
	private int templateId;

	@EdmProperty(name = "ContentType", nullable = true)
	private String contentType;

	// This is a primitive int, so although it is marked nullable it can never be null and reads 0
	// when unset.
	@EdmProperty(name = "TemplatePriority", nullable = true)
	private int templatePriority;

	@EdmProperty(name = "Encoding", nullable = true)
	private String encoding;

	@Override
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public int getTemplatePriority() {
		return templatePriority;
	}

	public void setTemplatePriority(int templatePriority) {
		this.templatePriority = templatePriority;
	}

	@Override
	public int getTemplateId() {
		return templateId;
	}

	public void setTemplateId(int templateId) {
		this.templateId = templateId;
	}

	@Override
	public int getComponentId() {
		return componentId;
	}

	public void setComponentId(int componentId) {
		this.componentId = componentId;
	}

	@Override
	public int getPublicationId() {
		return publicationId;
	}

	public void setPublicationId(int publicationId) {
		this.publicationId = publicationId;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
}
