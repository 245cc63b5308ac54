/*
 * Converts a single primitive OData value to and from a JPAConfigurationValue row, which stores
 * the value as toString text along with its Java class name. Reading back ignores the stored class
 * name and parses the text according to the requested target class.
 */
package com.jaldeza.web.discovery.datalayer;

import com.google.common.base.Strings;
import com.google.common.primitives.Primitives;
import com.jaldeza.odata.api.ODataSystemException;
import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.mapper.EntityMapper;
import com.jaldeza.odata.api.processor.datasource.ODataDataSourceException;
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationValue;

import java.math.BigDecimal;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * OData-JPA mapper for configuration values.
 */
@Component
public class TridionConfigValueMapper implements EntityMapper<Object, JPAConfigurationValue> {
    @Override
    public JPAConfigurationValue convertODataEntityToDS(Object odataValue,
                                                        EntityDataModel entityDataModel)
            throws ODataDataSourceException {
        JPAConfigurationValue configurationValue = new JPAConfigurationValue();
        // A null input yields a row whose value and type are both null.
        configurationValue.setValue(odataValue != null ? odataValue.toString() : null);
        configurationValue.setType(odataValue != null ? odataValue.getClass().getName() : null);
        return configurationValue;
    }

    @Override
    public <R> R convertDSEntityToOData(JPAConfigurationValue configurationValue, Class<R> odataClass,
                                        EntityDataModel entityDataModel)
            throws ODataDataSourceException {
        final String text = configurationValue.getValue();

        // Null or empty stored text returns null for any target, so an empty String is not
        // restored as an empty string.
        if (Strings.isNullOrEmpty(text)) {
            return null;
        }

        // Wrapping maps a primitive class such as int to Integer, so primitive-typed properties
        // reach the same branches.
        final Class<R> cls = Primitives.wrap(odataClass);
        if (String.class.isAssignableFrom(cls)) {
            return (R) text;
        }

        if (Byte.class.isAssignableFrom(cls)) {
            return (R) Byte.valueOf(text);
        }

        if (Short.class.isAssignableFrom(cls)) {
            return (R) Short.valueOf(text);
        }

        if (Integer.class.isAssignableFrom(cls)) {
            return (R) Integer.valueOf(text);
        }

        if (Float.class.isAssignableFrom(cls)) {
            return (R) Float.valueOf(text);
        }

        if (Double.class.isAssignableFrom(cls)) {
            return (R) Double.valueOf(text);
        }

        if (Long.class.isAssignableFrom(cls)) {
            return (R) Long.valueOf(text);
        }

        // Boolean.valueOf gives true only for "true" in any letter case and false for any other
        // text, whereas the numeric parsers throw NumberFormatException on bad text.
        if (Boolean.class.isAssignableFrom(cls)) {
            return (R) Boolean.valueOf(text);
        }

        if (UUID.class.isAssignableFrom(cls)) {
            return (R) UUID.fromString(text);
        }

        if (BigDecimal.class.isAssignableFrom(cls)) {
            return (R) new BigDecimal(text);
        }

        // Any target class not matched above is rejected.
        throw new ODataSystemException("Unsupported type: " + odataClass.getName());
    }
}
