/*
 * Read-only, serializable contract for a taxonomy node, exposing its identifiers, its tree
 * position values (depth, left and right) and its keyword relations, which may be of any
 * KeywordRelationCommon subtype.
 */
package com.jaldeza.web.content.odata.model;

import java.io.Serializable;
import java.util.List;

public interface TaxonomyItem extends Serializable {
	int getId();
	int getInternalId();
	int getPublicationId();
	int getTaxonomyId();

	String getName();
	String getDescription();

	boolean isHasChildren();
	boolean isAbstract();
	boolean isNavigable();

	String getKey();

	int getDepth();
	int getLeft();
	int getRight();
	int getItemType();
	int getTotalRelatedItems();

	List<? extends KeywordRelationCommon> getKeywordRelations();
}
