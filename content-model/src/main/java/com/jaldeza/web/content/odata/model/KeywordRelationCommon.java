package com.jaldeza.web.content.odata.model;

import java.io.Serializable;

/**
 * Relation of a taxonomy keyword to another keyword; a declaration for the taxonomy models.
 */
public interface KeywordRelationCommon extends Serializable {
}
