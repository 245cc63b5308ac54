/*
 * Common read view of one custom metadata entry whose value sits in one of three typed getters.
 * The default methods pick that value and its type by checking float first, then date, then
 * string.
 */
package com.jaldeza.web.content.odata.model;

import com.tridion.broker.querying.MetadataType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.ZonedDateTime;

public interface CustomMetaCommon extends Serializable {
	int getId();
	int getItemId();
	int getItemType();
	int getPublicationId();

	String getKeyName();
	String getStringValue();

	BigDecimal getFloatValue();
	ZonedDateTime getDateValue();
	
	default Object getValue() {
		if (getFloatValue() != null) {
			return getFloatValue();
		}

		if (getDateValue() != null) {
			return getDateValue();
		}

		if (getStringValue() != null) {
			return getStringValue();
		}

		// With no value set, this returns an empty string rather than null, and getMetadataType
		// reports STRING in that case.
		return "";
	}

	default MetadataType getMetadataType() {
		if (getFloatValue() != null) {
			return MetadataType.FLOAT;
		}

		if (getDateValue() != null) {
			return MetadataType.DATE;
		}

		return MetadataType.STRING;
	}
}
