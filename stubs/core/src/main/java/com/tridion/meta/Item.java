/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.meta;

import java.util.Date;

/**
 * Metadata of a published item.
 */
public interface Item {

    int getId();

    int getType();

    String getTitle();

    int getMinorVersion();

    int getMajorVersion();

    Date getModificationDate();

    Date getInitialPublicationDate();

    Date getLastPublicationDate();

    Date getCreationDate();

    int getPublicationId();

    int getOwningPublicationId();

    Category[] getCategories();

    void setAuthor(String author);

    String getAuthor();

    CustomMeta getCustomMeta();
}
