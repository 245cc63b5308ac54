/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.storage.management;

import com.tridion.broker.StorageException;

import javax.persistence.EntityManager;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Hands out the data access object of an item type: the prototype bean named "JPA" + item type + "DAO",
 * built with a storage id and the entity manager of a transaction, or null for the default storage.
 */
@Component
public class StorageManager {

    private static final String DEFAULT_STORAGE_ID = "defaultdb";

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TransactionManager transactionManager;

    public Object getDefaultDAO(String itemType) throws StorageException {
        return getDAO(DEFAULT_STORAGE_ID, itemType, null);
    }

    /**
     * @throws StorageException when the transaction is not active
     */
    public Object getDAOForStorageIdAndTransaction(String storageId, String itemType, String transactionId)
            throws StorageException {
        EntityManager entityManager = transactionManager.getActiveTransactions().get(transactionId);
        if (entityManager == null) {
            throw new StorageException("No active transaction " + transactionId);
        }
        return getDAO(storageId, itemType, entityManager);
    }

    private Object getDAO(String storageId, String itemType, EntityManager entityManager) throws StorageException {
        try {
            return applicationContext.getBean("JPA" + itemType + "DAO", storageId, entityManager);
        } catch (BeansException e) {
            throw new StorageException("No DAO for item type " + itemType, e);
        }
    }
}
