/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.meta;

/**
 * Metadata of a component presentation.
 */
public interface ComponentPresentationMeta {

    String getContentType();

    int getTemplatePriority();

    int getTemplateId();

    int getComponentId();

    int getPublicationId();
}
