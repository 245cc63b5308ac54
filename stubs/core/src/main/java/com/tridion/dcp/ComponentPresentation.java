/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.dcp;

/**
 * A component rendered with a component template.
 */
public interface ComponentPresentation {

    int getPublicationId();

    int getComponentId();

    int getComponentTemplateId();
}
