/*
 * Holds the publication, component and template ids, template priority, content type and encoding
 * of a component presentation, and implements Tridion's ComponentPresentationMeta and
 * ObjectSizeProvider. equals accepts any ComponentPresentationMeta implementation, not only this
 * class. It compares the three ids, the priority and the content type; encoding is left out of
 * both equals and hashCode.
 */
package com.jaldeza.web.model;

import com.jaldeza.web.util.ContentClientDataLoader;
import com.tridion.meta.ComponentPresentationMeta;
import com.tridion.util.ObjectSize;
import com.tridion.util.ObjectSizeProvider;

/**
 * Represents info about a component presentation.
 */
public class ComponentPresentationMetaImpl implements ComponentPresentationMeta, ObjectSizeProvider {

	private String contentType;

	private int templatePriority;

	private int templateId;

	private int componentId;

	private int publicationId;

	private String encoding;

	/**
	 * Used as the multiplier when hashCode folds each int field into the running result.
	 */
	private static final int INITIAL_HASH = 29;

	/**
	 * Per-field size unit in getObjectSize: 4 + 6 * 4 gives a fixed 28 before the content type
	 * string is added.
	 */
	private static final int OBJ_SIZE_MULTIPLIER = 4;

	/**
	 * Data loader for any possible deferred lazy field population
	 */
	private ContentClientDataLoader dataLoader;

	public ComponentPresentationMetaImpl(int publicationId, int componentId, int templateId, int templatePriority,
										 String contentType, String encoding) {
		this.publicationId = publicationId;
		this.componentId = componentId;
		this.templateId = templateId;
		this.templatePriority = templatePriority;
		this.contentType = contentType;
		this.encoding = encoding;
	}

	@Override
	public int getObjectSize() {
		return OBJ_SIZE_MULTIPLIER + 6 * OBJ_SIZE_MULTIPLIER +
				ObjectSize.sizeofString(contentType);
	}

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

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The check is against the interface, so another ComponentPresentationMeta implementation
		// with the same ids, priority and content type compares equal.
		if (!(o instanceof ComponentPresentationMeta)) {
			return false;
		}

		ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) o;

		if (getComponentId() != componentPresentationMeta.getComponentId()) {
			return false;
		}
		if (getPublicationId() != componentPresentationMeta.getPublicationId()) {
			return false;
		}
		if (getTemplateId() != componentPresentationMeta.getTemplateId()) {
			return false;
		}
		if (getTemplatePriority() != componentPresentationMeta.getTemplatePriority()) {
			return false;
		}
		if (getContentType() != null ? !getContentType().equals(componentPresentationMeta.getContentType()) : componentPresentationMeta.getContentType() != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the content type, priority, template id, component id and publication id with
		// multiplier 29. These are the same fields equals checks, so equal objects hash alike. For
		// example, a null content type, priority 0, template 2, component 3 and publication 1 give
		// ((2*29)+3)*29+1 = 1770.
		int result = getContentType() != null ? getContentType().hashCode() : 0;
		result = INITIAL_HASH * result + getTemplatePriority();
		result = INITIAL_HASH * result + getTemplateId();
		result = INITIAL_HASH * result + getComponentId();
		result = INITIAL_HASH * result + getPublicationId();
		return result;
	}
}
