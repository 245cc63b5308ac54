/*
 * Checks that the default getValue and getMetadataType of CustomMetaCommon take the first non-null
 * field, in the order float, date, string. An anonymous implementation with fixed ids supplies the
 * three values.
 */
package com.jaldeza.web.content.odata.model;

import static org.junit.Assert.assertEquals;

import com.tridion.broker.querying.MetadataType;

import java.math.BigDecimal;
import java.time.ZonedDateTime;

import org.junit.Test;

public class CustomMetaCommonTest {

    private static CustomMetaCommon meta(BigDecimal number, ZonedDateTime date, String text) {
        return new CustomMetaCommon() {
            public int getId() { return 1; }
            public int getItemId() { return 2; }
            public int getItemType() { return 16; }
            public int getPublicationId() { return 3; }
            public String getKeyName() { return "key"; }
            public String getStringValue() { return text; }
            public BigDecimal getFloatValue() { return number; }
            public ZonedDateTime getDateValue() { return date; }
        };
    }

    @Test
    public void valueAndTypeFollowFloatThenDateThenString() {
        ZonedDateTime date = ZonedDateTime.now();
        // With all three values set, the float wins over the date and the string.
        assertEquals(BigDecimal.ONE, meta(BigDecimal.ONE, date, "x").getValue());
        assertEquals(MetadataType.FLOAT, meta(BigDecimal.ONE, date, "x").getMetadataType());
        assertEquals(date, meta(null, date, "x").getValue());
        assertEquals(MetadataType.DATE, meta(null, date, "x").getMetadataType());
        assertEquals("x", meta(null, null, "x").getValue());
        assertEquals(MetadataType.STRING, meta(null, null, "x").getMetadataType());
        // With all values null, getValue gives the empty string, not null.
        assertEquals("", meta(null, null, null).getValue());
    }
}
