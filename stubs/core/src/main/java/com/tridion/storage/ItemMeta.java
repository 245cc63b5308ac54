/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.storage;

import java.util.Date;

/**
 * Stored metadata of an item, as the storage layer hands it out.
 */
public interface ItemMeta {

    int getItemId();

    int getItemType();

    int getPublicationId();

    String getTitle();

    String getTrustee();

    Integer getOwningPublication();

    Integer getMajorVersion();

    Integer getMinorVersion();

    Date getModificationDate();

    Date getInitialPublishDate();

    Date getLastPublishDate();

    Date getCreationDate();
}
