/*
 * Stand-in for the delivery framework class of this name: only the members this project calls.
 */
package com.tridion.storage.management;

import com.tridion.broker.StorageException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Storage transactions by id, each over its own JPA entity manager. Named apart from the JPA platform
 * transaction manager bean.
 */
@Component("storageTransactionManager")
public class TransactionManager {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionManager.class);

    private final Map<String, EntityManager> activeTransactions = new ConcurrentHashMap<>();

    @PersistenceUnit
    private EntityManagerFactory entityManagerFactory;

    /**
     * Starts a transaction under this id, or joins it when it is already active.
     */
    public void startTransaction(String transactionId) {
        activeTransactions.computeIfAbsent(transactionId, id -> {
            LOG.debug("Starting transaction {}", id);
            EntityManager entityManager = entityManagerFactory.createEntityManager();
            entityManager.getTransaction().begin();
            return entityManager;
        });
    }

    public void commitTransaction(String transactionId) throws StorageException {
        EntityManager entityManager = end(transactionId);
        try {
            entityManager.getTransaction().commit();
        } catch (PersistenceException e) {
            throw new StorageException("Could not commit transaction " + transactionId, e);
        } finally {
            entityManager.close();
        }
    }

    public void rollbackTransaction(String transactionId) throws StorageException {
        EntityManager entityManager = end(transactionId);
        try {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
        } finally {
            entityManager.close();
        }
    }

    /**
     * @return the active transactions by id
     */
    public Map<String, EntityManager> getActiveTransactions() {
        return Collections.unmodifiableMap(activeTransactions);
    }

    private EntityManager end(String transactionId) throws StorageException {
        EntityManager entityManager = activeTransactions.remove(transactionId);
        if (entityManager == null) {
            throw new StorageException("No active transaction " + transactionId);
        }
        return entityManager;
    }
}
