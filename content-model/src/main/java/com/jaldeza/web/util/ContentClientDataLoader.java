package com.jaldeza.web.util;

import java.util.Map;

/**
 * Loads a field of a model object on first use, such as "CustomMeta"; the content client hands one in.
 */
public interface ContentClientDataLoader {

    /**
     * @param fieldName  name of the field to load
     * @param parameters identifying values, such as PublicationId and ItemId
     * @return the loaded value, or null
     */
    Object loadField(String fieldName, Map<String, String> parameters);
}
