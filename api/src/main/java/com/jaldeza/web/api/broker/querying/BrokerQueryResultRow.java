package com.jaldeza.web.api.broker.querying;

import com.tridion.util.ObjectSizeProvider;
import com.tridion.util.TCMURI;

import java.util.List;

/**
 *  Represents a row in a query result.
 *
 */
public interface BrokerQueryResultRow extends ObjectSizeProvider {

    /**
     * set the URI of the item this row represents.
     *
     * @param uri URI of the item this row represents
     */
    void setItemURI(TCMURI uri);

    /**
     * get the URI of the item this row represents.
     *
     * @return TCMURI of the item this row represents
     */
    TCMURI getItemURI();

    /**
     * add a meta-item to this row.
     *
     * @param metaItem the found meta item
     */
    void addItem(Object metaItem);

    /**
     * get the first item in this row of a certain type.
     *
     * @param <T>      the type of object expected in this row
     * @param itemType the type of the item to look for
     * @return the object, or null if the type is not found in the row
     */
    <T> T getItem(Class<T> itemType);

    /**
     * get all items in this row.
     *
     * @return a List of items found
     */
    List<Object> getResultItems();
}
