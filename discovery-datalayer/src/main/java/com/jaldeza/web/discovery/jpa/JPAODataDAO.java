package com.jaldeza.web.discovery.jpa;

import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem;
import com.jaldeza.web.discovery.jpa.query.JPAQuery;
import com.tridion.broker.DuplicateKeyException;
import com.tridion.broker.StorageException;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.PersistenceUnit;
import javax.persistence.Query;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Data access for configuration items and values. Bound to a storage transaction, it works in that
 * transaction's entity manager and leaves commit to it; bound to the default storage, each call runs in a
 * transaction of its own, so the entities it returns are detached.
 */
@Component("JPAODataDAO")
@Scope("prototype")
public class JPAODataDAO {

    @PersistenceUnit
    private EntityManagerFactory entityManagerFactory;

    private final String storageId;

    private final EntityManager transactionEntityManager;

    /**
     * @param entityManager the entity manager of the transaction, or null for the default storage
     */
    public JPAODataDAO(String storageId, EntityManager entityManager) {
        this.storageId = storageId;
        this.transactionEntityManager = entityManager;
    }

    public String getStorageId() {
        return storageId;
    }

    private <R> R run(Function<EntityManager, R> work) {
        if (transactionEntityManager != null) {
            return work.apply(transactionEntityManager);
        }
        EntityManager entityManager = entityManagerFactory.createEntityManager();
        try {
            entityManager.getTransaction().begin();
            R result = work.apply(entityManager);
            entityManager.getTransaction().commit();
            return result;
        } finally {
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().rollback();
            }
            entityManager.close();
        }
    }

    private <R> R store(Function<EntityManager, R> work) throws StorageException {
        try {
            return run(work);
        } catch (PersistenceException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    /**
     * @param updateIfPresent whether an item already stored under the same id is overwritten
     * @throws DuplicateKeyException when an item with the same id is stored and updateIfPresent is false
     */
    public JPAConfigurationItem create(JPAConfigurationItem item, boolean updateIfPresent) throws StorageException {
        if (!updateIfPresent && findById(JPAConfigurationItem.class, item.getId()) != null) {
            throw new DuplicateKeyException("Configuration item " + item.getId() + " already exists");
        }
        return store(entityManager -> {
            if (entityManager.find(JPAConfigurationItem.class, item.getId()) != null) {
                return entityManager.merge(item);
            }
            entityManager.persist(item);
            return item;
        });
    }

    /**
     * @return the entity, or null
     */
    public <T> T findById(Class<T> type, String id) throws StorageException {
        return store(entityManager -> entityManager.find(type, id));
    }

    public void update(Object entity) throws StorageException {
        store(entityManager -> entityManager.merge(entity));
    }

    public void remove(JPAConfigurationItem item) throws StorageException {
        store(entityManager -> {
            entityManager.remove(entityManager.contains(item) ? item : entityManager.merge(item));
            return null;
        });
    }

    public List<?> executeQueryListResult(JPAQuery query) {
        return executeQueryListResult(query.queryString(), query.parameters());
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> executeQueryListResult(String query, Map<String, ?> parameters) {
        return run(entityManager -> createQuery(entityManager, query, parameters).getResultList());
    }

    /**
     * @return the single result, or null when there is none
     */
    public Object executeQuerySingleResult(String query, Map<String, ?> parameters) throws StorageException {
        return store(entityManager -> {
            try {
                return createQuery(entityManager, query, parameters).getSingleResult();
            } catch (NoResultException e) {
                return null;
            }
        });
    }

    private static Query createQuery(EntityManager entityManager, String query, Map<String, ?> parameters) {
        Query jpaQuery = entityManager.createQuery(query);
        parameters.forEach(jpaQuery::setParameter);
        return jpaQuery;
    }
}
