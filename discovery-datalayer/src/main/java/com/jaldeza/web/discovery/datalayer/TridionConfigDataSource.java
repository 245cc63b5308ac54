/*
 * Serves OData create, update, delete, link and query requests by mapping entities to stored
 * configuration items and persisting them through a transaction-bound JPA DAO obtained from the
 * storage manager. Each write takes a fresh UUID transaction id and reconciles the item's "using"
 * and "used by" sets so both sides of every link agree. It then refreshes the LastUpdateTime value
 * of any capability reached through the used-by chain and commits when shouldCommit allows;
 * storage failures roll back and surface as OData exceptions. Startup fetches the default DAO
 * first, because every later DAO lookup reuses its storage id. It then seeds a default Environment
 * item and, when auto-registration is on, creates or updates the token service capability.
 */
package com.jaldeza.web.discovery.datalayer;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.odata.api.ODataBadRequestException;
import com.jaldeza.odata.api.ODataException;
import com.jaldeza.odata.api.ODataSystemException;
import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.edm.model.EntityType;
import com.jaldeza.odata.api.edm.model.NavigationProperty;
import com.jaldeza.odata.api.edm.model.OnDeleteAction;
import com.jaldeza.odata.api.edm.model.StructuralProperty;
import com.jaldeza.odata.api.edm.model.StructuredType;
import com.jaldeza.odata.api.edm.model.Type;
import com.jaldeza.odata.api.edm.registry.ODataEdmRegistry;
import com.jaldeza.odata.api.parser.ODataUri;
import com.jaldeza.odata.api.parser.ODataUriUtil;
import com.jaldeza.odata.api.processor.datasource.DataSource;
import com.jaldeza.odata.api.processor.datasource.ODataDataSourceException;
import com.jaldeza.odata.api.processor.datasource.ODataDuplicateKeyException;
import com.jaldeza.odata.api.processor.datasource.ODataEntityAlreadyLinkedException;
import com.jaldeza.odata.api.processor.datasource.ODataEntityNotFoundException;
import com.jaldeza.odata.api.processor.datasource.TransactionalDataSource;
import com.jaldeza.odata.api.processor.link.ODataLink;
import com.jaldeza.odata.edm.model.EntityTypeImpl;
import com.jaldeza.odata.util.edm.EntityDataModelUtil;
import com.jaldeza.web.discovery.datalayer.autoregistration.TokenServiceRegisterer;
import com.jaldeza.web.discovery.datalayer.model.Capability;
import com.jaldeza.web.discovery.datalayer.model.Environment;
import com.jaldeza.web.discovery.datalayer.model.TokenServiceCapability;
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem;
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationValue;
import com.jaldeza.web.discovery.jpa.JPAODataDAO;
import com.jaldeza.web.discovery.jpa.ODataStorageTypeMapping;
import com.jaldeza.web.discovery.jpa.processors.ODataProxyProcessor;
import com.jaldeza.web.discovery.jpa.query.JPAQuery;
import com.tridion.broker.DuplicateKeyException;
import com.tridion.broker.EntityNotFoundException;
import com.tridion.broker.StorageException;
import com.tridion.storage.management.StorageManager;
import com.tridion.storage.management.TransactionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.persistence.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import scala.Option;

@Component
@Primary
public class TridionConfigDataSource implements DataSource {

    private static final Logger LOG = LoggerFactory.getLogger(TridionConfigDataSource.class);

    /**
     * Id of the Environment item seeded at startup; the token service capability registered at
     * startup refers to its environment by this same id.
     */
    private static final String DEFAULT_ENVIRONMENT_ID = "DefaultEnvironment";

    private static final String DEFAULT_ENVIRONMENT_NAME = "DefaultEnvironment";

    /**
     * Name shared by the EDM structural property and the stored configuration value that receives
     * the current time in milliseconds whenever a capability, or an item it reaches through
     * used-by links, changes.
     */
    private static final String LAST_UPDATE_TIME_FIELD_NAME = "LastUpdateTime";

    @Autowired
    private StorageManager storageManager;

    @Autowired
    private TridionConfigItemMapper itemMapper;

    @Autowired
    private TridionConfigValueMapper valueMapper;

    @Autowired
    private ODataProxyProcessor proxyProcessor;

    @Autowired
    private TransactionManager transactionManager;

    @Autowired
    private ODataEdmRegistry edmRegistry;

    @Autowired
    private TridionEntityTypeRegister edmTypeRegister;

    @Autowired
    private TokenServiceRegisterer tokenServiceRegisterer;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Default DAO set by initializeJPADAO. Its storage id picks the storage for every
     * transaction-bound DAO, and queries run on it directly, so it must be set before any other
     * method is used.
     */
    private JPAODataDAO oDataDAO;

    @Override
    public TransactionalDataSource startTransaction() {
        // The instance comes from the Spring context, so whether each call yields a new
        // TransactionalTridionConfigDataSource depends on that bean's scope.
        return applicationContext.getBean(TransactionalTridionConfigDataSource.class);
    }

    /**
     * Opens the transaction on the transaction manager and then asks the storage manager for a DAO
     * bound to that id, in the storage of the default DAO. oDataDAO is dereferenced here, so
     * initializeJPADAO must have run first.
     */
    protected JPAODataDAO getDAO(String transactionId) throws StorageException {
        transactionManager.startTransaction(transactionId);
        return (JPAODataDAO) storageManager.getDAOForStorageIdAndTransaction(oDataDAO.getStorageId(),
                ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING.getItemType(), transactionId);
    }

    protected String getTransactionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Always true in this class. When an override returns false, create, update and delete leave
     * their transaction open instead of committing it, and update skips its rollback before
     * falling back to create.
     */
    protected boolean shouldCommit() {
        return true;
    }

    /**
     * The order matters: the environment check queries oDataDAO and create needs its storage id,
     * and the token service capability refers to the default environment by its id.
     */
    @PostConstruct
    public void initialize() throws ODataException {
        initializeJPADAO();
        initializeEnvironment();
        initializeTokenServiceCapability();
    }

    @SuppressWarnings("unchecked")
    protected void initializeJPADAO() throws ODataDataSourceException {
        // An already set DAO is kept, so repeated calls do nothing.
        if (oDataDAO == null) {
            try {
                oDataDAO = (JPAODataDAO) storageManager.getDefaultDAO(
                        ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING.getItemType());
            } catch (StorageException e) {
                // The root cause's message is appended so the underlying storage error shows
                // without unwrapping the chain; the original exception is still attached as the
                // cause.
                throw new ODataDataSourceException("Cannot get default DAO for type mapping: "
                        + ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING + ". "
                        + Throwables.getRootCause(e).getMessage(), e);
            }
        }
    }

    @Override
    public Object create(ODataUri uri, Object entity, EntityDataModel entityDataModel) throws ODataException {
        // Passes updateIfPresent as false to the DAO. Only the startup seeding of the default
        // environment passes true.
        return create(uri, entity, entityDataModel, false);
    }

    /**
     * Converts the entity, stores it without its using links, then resolves its used-by items
     * against storage and checks that they are not already linked. It then looks up or creates
     * each using item and refreshes capability timestamps. Finally it persists the used-by side
     * and converts the stored item back. The uri argument is not read, which is why startup can
     * pass null.
     */
    private Object create(ODataUri uri, Object entity, EntityDataModel entityDataModel, boolean updateIfPresent)
            throws ODataException {
        LOG.debug("Creating entity: {}", entity);
        String transactionID = getTransactionId();
        try {
            LOG.debug("TransactionID: {} Starting transaction for creating entity : {}", transactionID, entity);
            JPAConfigurationItem itemToCreate = itemMapper.convertODataEntityToDS(entity, entityDataModel);
            JPAODataDAO transactionDAO = getDAO(transactionID);

            // Store the item without its links first; the linked items are resolved afterwards
            Set<JPAConfigurationItem> using = itemToCreate.getUsing();
            itemToCreate.setUsing(null);
            transactionDAO.create(itemToCreate, updateIfPresent);
            // checkNotLinked is true, so an owner whose single-valued property of the same name
            // already holds an item rejects the new one with ODataEntityAlreadyLinkedException.
            // Any used-by id that is not stored raises ODataBadRequestException.
            Set<JPAConfigurationItem> usedByItems = findUsedByItemsAndUpdate(itemToCreate, entityDataModel, true,
                    transactionDAO);

            Set<JPAConfigurationItem> usingItems = new HashSet<>();
            // Iterates the set saved before it was nulled. Each entry is looked up by id and
            // reused when stored, otherwise it is created with the same updateIfPresent flag, so a
            // new item can bring its own not yet stored dependencies.
            for (JPAConfigurationItem usedItem : using) {
                JPAConfigurationItem usingItem = transactionDAO.findById(JPAConfigurationItem.class, usedItem.getId());
                if (usingItem == null) {
                    usingItems.add(transactionDAO.create(usedItem, updateIfPresent));
                } else {
                    usingItems.add(usingItem);
                }
            }
            itemToCreate.setUsing(usingItems);

            // Runs after the used-by set has been replaced with stored items, so the walk up
            // through used-by links reaches the capability that owns this item.
            updateCapabilityLastUpdateTime(itemToCreate, entityDataModel, transactionDAO);

            // These items had this item added to their using sets in memory during used-by
            // resolution; only here are they written.
            for (JPAConfigurationItem usingItem : usedByItems) {
                transactionDAO.update(usingItem);
            }

            // The result is rebuilt from the stored item, so it reflects the resolved links and
            // any refreshed LastUpdateTime value, not the caller's original object.
            entity = itemMapper.convertDSEntityToOData(itemToCreate, entity.getClass(), entityDataModel);
            if (shouldCommit()) {
                transactionManager.commitTransaction(transactionID);
                LOG.debug("TransactionID: {} Completed transaction for creating entity : {}", transactionID, entity);
            }
        } catch (DuplicateKeyException e) {
            rollbackTransaction(transactionID, entity);
            throw new ODataDuplicateKeyException("Could not insert entity '" + entity + "' because it already exists.",
                    e);
        } catch (ODataEntityAlreadyLinkedException | ODataBadRequestException e) {
            rollbackTransaction(transactionID, entity);
            throw e;
        } catch (StorageException e) {
            rollbackTransaction(transactionID, entity);
            // Only the root cause's message is carried into the new exception; the storage
            // exception is not attached as its cause.
            throw new ODataDataSourceException(
                    "Error while creating entity '" + entity + "'. " + Throwables.getRootCause(e).getMessage());
        }
        return entity;
    }

    @Override
    public Object update(ODataUri uri, Object entity, EntityDataModel entityDataModel) throws ODataException {
        LOG.debug("Updating entity: {}", entity);
        String transactionID = getTransactionId();
        try {
            JPAConfigurationItem itemToUpdate = itemMapper.convertODataEntityToDS(entity, entityDataModel);
            JPAODataDAO transactionDAO = getDAO(transactionID);
            LOG.debug("Using the TransactionID: {} Starting transaction for updating entity : {}", transactionID,
                    entity);

            JPAConfigurationItem existingItemToUpdate = transactionDAO.findById(JPAConfigurationItem.class,
                    itemToUpdate.getId());
            // With no stored item for this id, the call falls back to the public create, which
            // runs under its own transaction id; a transaction of this data source's own is ended first.
            if (existingItemToUpdate == null) {
                LOG.debug("No existing item to update, creating it instead: {} with id={}", itemToUpdate.getType(),
                        itemToUpdate.getId());
                if (shouldCommit()) {
                    rollbackTransaction(transactionID, entity);
                }
                // Fallback: the item is created as if it were new, so duplicate-key and
                // already-linked checks of create apply.
                return create(uri, entity, entityDataModel);
            }

            // Removes the stored item from the using set of every item that currently uses it and
            // writes those items. Owners left out of the incoming used-by set therefore lose their
            // link, and the incoming set is applied fresh next.
            removeLinksToExistingObject(existingItemToUpdate, transactionDAO);
            // checkNotLinked is false because the item may already be linked from these owners;
            // re-adding it must not count as a second link.
            Set<JPAConfigurationItem> usedByItems = findUsedByItemsAndUpdate(itemToUpdate, entityDataModel, false,
                    transactionDAO);
            // Complex-typed children of the stored item are deleted before the incoming ones are
            // created, so an update replaces them instead of adding to them.
            removeLinkedComplexObjects(existingItemToUpdate, entityDataModel, transactionDAO);
            // Entity-typed using items must already be stored, while complex-typed ones are
            // created anew from the incoming entity; each gets this item in its used-by set.
            Set<JPAConfigurationItem> usingItems = findUsingItemsAndUpdate(itemToUpdate, entityDataModel,
                    transactionDAO);
            // Written before the item itself so the used-by side of each link is persisted
            // alongside it.
            for (JPAConfigurationItem usedItem : usingItems) {
                transactionDAO.update(usedItem);
            }

            transactionDAO.update(itemToUpdate);

            updateCapabilityLastUpdateTime(itemToUpdate, entityDataModel, transactionDAO);

            for (JPAConfigurationItem usingItem : usedByItems) {
                transactionDAO.update(usingItem);
            }

            entity = itemMapper.convertDSEntityToOData(itemToUpdate, entity.getClass(), entityDataModel);
            // Commit happens only after every link write and the timestamp refresh, so a storage
            // failure in any step rolls back the whole update.
            if (shouldCommit()) {
                transactionManager.commitTransaction(transactionID);
                LOG.debug("TransactionID: {} Completed transaction for updating entity : {}", transactionID, entity);
            }
        } catch (StorageException e) {
            rollbackTransaction(transactionID, entity);
            throw new ODataDataSourceException(
                    "Error while updating entity '" + entity + "'. " + Throwables.getRootCause(e).getMessage());
        }
        return entity;
    }

    @Override
    public void delete(ODataUri uri, EntityDataModel entityDataModel) throws ODataException {
        Option<Object> entity = ODataUriUtil.extractEntityWithKeys(uri, entityDataModel);
        String transactionID = getTransactionId();
        if (entity.isDefined()) {
            try {
                JPAODataDAO transactionDAO = getDAO(transactionID);
                LOG.debug("Using the TransactionID: {} Starting transaction for deleting entity : {}", transactionID,
                        entity);
                // The entity extracted from the URI holds only its keys; converting it serves to
                // get the stored id.
                JPAConfigurationItem itemToDelete = itemMapper.convertODataEntityToDS(entity.get(), entityDataModel);
                JPAConfigurationItem existingItemToDelete = transactionDAO.findById(JPAConfigurationItem.class,
                        itemToDelete.getId());
                if (existingItemToDelete == null) {
                    // Rolls back the transaction that getDAO opened before reporting the missing
                    // item.
                    rollbackTransaction(transactionID, entity);
                    throw new ODataEntityNotFoundException("There is no entity of type '" + itemToDelete.getType()
                            + "' with id '" + itemToDelete.getId() + "' in the data source.");
                }

                // Done before deletion while the stored item still has its used-by links, so the
                // owning capability's timestamp can still be found and bumped.
                updateCapabilityLastUpdateTime(existingItemToDelete, entityDataModel, transactionDAO);

                deleteRecursively(existingItemToDelete, entityDataModel, transactionDAO);
                if (shouldCommit()) {
                    transactionManager.commitTransaction(transactionID);
                    LOG.debug("TransactionID: {} Completed transaction for deleting entity : {}",
                            transactionID, entity);
                }
            } catch (EntityNotFoundException e) {
                // A storage-level not-found during the recursive delete is reported against the
                // request URI.
                rollbackTransaction(transactionID, entity);
                throw new ODataEntityNotFoundException("Entity does not exist for URI: " + uri.toString(), e);
            } catch (StorageException e) {
                rollbackTransaction(transactionID, entity);
                throw new ODataDataSourceException(
                        "Error while deleting entity '" + entity + "'. " + Throwables.getRootCause(e).getMessage());
            } catch (ClassNotFoundException e) {
                // Raised when a stored item's type name cannot be loaded as a class while finding
                // cascaded items.
                rollbackTransaction(transactionID, entity);
                throw new ODataDataSourceException(e.getMessage());
            }
        } else {
            // No key means no transaction was started, so nothing is rolled back here.
            throw new ODataDataSourceException(
                    "The key of the entity to delete could not be determined from this URI: " + uri.toString());
        }
    }

    /**
     * Walks up the used-by graph until it reaches capability items, and refreshes each one whose
     * EDM type is an EntityTypeImpl declaring a LastUpdateTime property. Example: a value item
     * used by two capabilities bumps both; a non-capability item with an empty used-by set changes
     * nothing. Unloadable type names become StorageException so the callers' storage handling
     * rolls back.
     */
    private void updateCapabilityLastUpdateTime(JPAConfigurationItem item, EntityDataModel entityDataModel,
            JPAODataDAO transactionDAO) throws StorageException {
        try {
            Type itemType = entityDataModel.getType(Class.forName(item.getType()));
            boolean isCapability = Capability.class.isAssignableFrom(itemType.getJavaType());
            if (isCapability) {
                // Capability types that are not EntityTypeImpl, or that lack a LastUpdateTime
                // property, are left unchanged without error.
                if (itemType instanceof EntityTypeImpl) {
                    StructuralProperty property = ((EntityTypeImpl) itemType).getStructuralProperty(LAST_UPDATE_TIME_FIELD_NAME);
                    if (property != null) {
                        createOrUpdateLastUpdateTimeValue(item, transactionDAO);
                    }
                }
            } else {
                Collection<JPAConfigurationItem> usedByItems = item.getUsedBy();
                for (JPAConfigurationItem usedByItem : usedByItems) {
                    updateCapabilityLastUpdateTime(usedByItem, entityDataModel, transactionDAO);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new StorageException(e.getMessage());
        }
    }

    /**
     * Only updates an existing value row for this item; when none is stored, a warning is logged
     * and no row is created.
     */
    private void createOrUpdateLastUpdateTimeValue(JPAConfigurationItem item, JPAODataDAO transactionDAO) throws StorageException {
        JPAConfigurationValue lastUpdateConfigValue = (JPAConfigurationValue) transactionDAO.executeQuerySingleResult(
                "from CONFIGURATION_VALUE where NAME = :name and ITEM_ID = :itemId", ImmutableMap.of("name", LAST_UPDATE_TIME_FIELD_NAME, "itemId", item.getId()));

        if (lastUpdateConfigValue != null) {
            // Stored as the decimal epoch-millisecond string with the type name java.lang.Long;
            // for example, a clock reading of 1234 ms gives value "1234" and type
            // "java.lang.Long".
            String currentTimeMillis = String.valueOf(System.currentTimeMillis());
            String lastUpdateConfigType = Long.class.getName();

            lastUpdateConfigValue.setValue(currentTimeMillis);
            lastUpdateConfigValue.setType(lastUpdateConfigType);

            transactionDAO.update(lastUpdateConfigValue);

            // The in-memory values of the item are changed too, so the entity converted back by
            // create or update carries the new time. Only the first value with that name is
            // touched.
            for (JPAConfigurationValue configValue : item.getValues()) {
                if (LAST_UPDATE_TIME_FIELD_NAME.equals(configValue.getName())) {
                    configValue.setValue(currentTimeMillis);
                    configValue.setType(lastUpdateConfigType);
                    break;
                }
            }
        } else {
            LOG.warn("Not possible to update 'Last Update Time' for configuration item with id '{}'", item.getId());
        }
    }

    @Override
    public void createLink(ODataUri uri, ODataLink link, EntityDataModel entityDataModel) throws ODataException {
        LOG.trace("createLink: {}", link);
        String transactionId = createTransactionID();
        try {
            LOG.debug("TransactionID: {} Starting transaction for creating link : {}", transactionId, link);
            transactionManager.startTransaction(transactionId);
            JPAODataDAO transactionDAO = (JPAODataDAO) storageManager.getDAOForStorageIdAndTransaction(
                    oDataDAO.getStorageId(), ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING.getItemType(),
                    transactionId);

            JPAConfigurationItem fromItem = getFromItem(link, transactionDAO);
            String propertyTypeName = EntityDataModelUtil.getPropertyTypeName(link.fromNavigationProperty());
            JPAConfigurationItem toItem = getToItem(link, propertyTypeName, transactionDAO);

            EntityType toEntityType = EntityDataModelUtil.getAndCheckEntityType(entityDataModel, propertyTypeName);
            // The stored target must be of the Java type behind the property's type.
            if (!toEntityType.getJavaType().getName().equals(toItem.getType())) {
                throw new ODataBadRequestException("The entity that is being linked to is of the wrong type: "
                        + toItem.getType() + ", expected: " + propertyTypeName);
            }

            // A single-valued navigation property can only hold one link, so the old one is dropped
            JPAConfigurationItem oldToItem = null;
            // The previous target is found by the name it was given when linked, which is the
            // navigation property name.
            if (!link.fromNavigationProperty().isCollection()) {
                String propertyName = link.fromNavigationProperty().getName();
                Iterator<JPAConfigurationItem> i = fromItem.getUsing().iterator();
                while (i.hasNext()) {
                    JPAConfigurationItem usedItem = i.next();
                    if (propertyName.equals(usedItem.getName())) {
                        i.remove();
                        usedItem.getUsedBy().remove(fromItem);
                        oldToItem = usedItem;
                        break;
                    }
                }
            }
            // The target's name records which navigation property of the source holds it. The
            // single-valued replacement above, checkNotLinkedItems and findCascadedItems all look
            // the property up by this name.
            toItem.setName(link.fromNavigationProperty().getName());
            fromItem.addUsing(toItem);
            toItem.addUsedBy(fromItem);

            transactionDAO.update(fromItem);
            transactionDAO.update(toItem);
            // The previous target lost the source from its used-by set, so it is written as well.
            if (oldToItem != null) {
                transactionDAO.update(oldToItem);
            }
            transactionManager.commitTransaction(transactionId);
            LOG.debug("TransactionID: {} Completed transaction for creating link : {}", transactionId, link);
        } catch (ODataException e) {
            rollbackTransaction(transactionId, link);
            throw e;
        } catch (StorageException e) {
            rollbackTransaction(transactionId, link);
            throw new ODataDataSourceException("Error while updating configuration items in the database. "
                    + Throwables.getRootCause(e).getMessage(), e);
        }
    }

    @Override
    public void deleteLink(ODataUri uri, ODataLink link, EntityDataModel entityDataModel) throws ODataException {
        LOG.trace("deleteLink: {}", link);
        String transactionId = createTransactionID();
        try {
            LOG.debug("TransactionID: {} Starting transaction for deleting link : {}", transactionId, link);
            transactionManager.startTransaction(transactionId);
            JPAODataDAO transactionDAO = (JPAODataDAO) storageManager.getDAOForStorageIdAndTransaction(
                    oDataDAO.getStorageId(), ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING.getItemType(),
                    transactionId);

            JPAConfigurationItem fromItem = getFromItem(link, transactionDAO);
            // The target is identified by the value under the key "id" of the link's target key,
            // cast to String.
            String toEntityId = (String) link.toEntityKey().get("id").get();

            JPAConfigurationItem toItem = removeExistingLink(fromItem, toEntityId);
            if (toItem != null) {
                transactionDAO.update(fromItem);
                transactionDAO.update(toItem);
            }
            transactionManager.commitTransaction(transactionId);
            LOG.debug("TransactionID: {} Completed transaction for deleting link : {}", transactionId, link);
        } catch (ODataException e) {
            rollbackTransaction(transactionId, link);
            throw e;
        } catch (StorageException e) {
            rollbackTransaction(transactionId, link);
            throw new ODataDataSourceException("Error while updating configuration items in the database. "
                    + Throwables.getRootCause(e).getMessage(), e);
        }
    }

    /**
     * A null lookup is turned into EntityNotFoundException so both not-found paths share the
     * mapping to ODataEntityNotFoundException. Other storage errors become
     * ODataDataSourceException with the root cause's message.
     */
    private JPAConfigurationItem getFromItem(ODataLink link, JPAODataDAO transactionDAO) throws ODataException {
        String fromEntityId = (String) link.fromEntityKey().get("id").get();
        try {
            JPAConfigurationItem fromItem = transactionDAO.findById(JPAConfigurationItem.class, fromEntityId);
            if (fromItem == null) {
                throw new EntityNotFoundException("No stored item " + fromEntityId);
            }
            return fromItem;
        } catch (EntityNotFoundException e) {
            throw new ODataEntityNotFoundException("The entity that contains the link was not found: "
                    + link.fromEntityType() + " with id: " + fromEntityId, e);
        } catch (StorageException e) {
            throw new ODataDataSourceException("Error while finding the entity that contains the link: "
                    + link.fromEntityType() + " with id: " + fromEntityId + ". "
                    + Throwables.getRootCause(e).getMessage(), e);
        }
    }

    /**
     * Same lookup as getFromItem but for the link target; propertyTypeName is used only in error
     * messages.
     */
    private JPAConfigurationItem getToItem(ODataLink link, String propertyTypeName, JPAODataDAO transactionDAO)
            throws ODataException {
        String toEntityId = (String) link.toEntityKey().get("id").get();
        try {
            JPAConfigurationItem toItem = transactionDAO.findById(JPAConfigurationItem.class, toEntityId);
            if (toItem == null) {
                throw new EntityNotFoundException("No stored item " + toEntityId);
            }
            return toItem;
        } catch (EntityNotFoundException e) {
            throw new ODataEntityNotFoundException("The entity that is being linked to was not found: "
                    + propertyTypeName + " with id: " + toEntityId, e);
        } catch (StorageException e) {
            throw new ODataDataSourceException("Error while finding the entity that is being linked to: "
                    + propertyTypeName + " with id: " + toEntityId + ". "
                    + Throwables.getRootCause(e).getMessage(), e);
        }
    }

    /**
     * Removes the first using item whose id equals toItemId from the source's set, and the source
     * from that item's used-by set. The loop stops once a match is found, and null is returned
     * when none matches.
     */
    private JPAConfigurationItem removeExistingLink(JPAConfigurationItem fromItem, String toItemId) {
        JPAConfigurationItem toItem = null;
        Iterator<JPAConfigurationItem> i = fromItem.getUsing().iterator();
        while (i.hasNext() && toItem == null) {
            JPAConfigurationItem usedItem = i.next();
            if (usedItem.getId().equals(toItemId)) {
                i.remove();
                usedItem.getUsedBy().remove(fromItem);
                toItem = usedItem;
            }
        }
        return toItem;
    }

    /**
     * Collects cascaded targets while the using set is still intact, then detaches the item from
     * every owner and writes those owners. It deletes the complex-typed children, recurses into
     * each cascaded target and removes the item last. Example: A uses B through a CASCADE property
     * and C of complex type. A's owners are unlinked, C is removed, then B is deleted, which also
     * removes B from A's using set, and A goes last.
     */
    private void deleteRecursively(JPAConfigurationItem item, EntityDataModel entityDataModel,
            JPAODataDAO transactionDAO)
            throws ClassNotFoundException, StorageException {
        List<JPAConfigurationItem> cascadedItems = findCascadedItems(item, entityDataModel);
        for (JPAConfigurationItem usingItem : findItemsUsingAndRemove(item, transactionDAO)) {
            transactionDAO.update(usingItem);
        }
        removeLinkedComplexObjects(item, entityDataModel, transactionDAO);
        for (JPAConfigurationItem cascadedItem : cascadedItems) {
            deleteRecursively(cascadedItem, entityDataModel, transactionDAO);
        }
        transactionDAO.remove(item);
    }

    /**
     * For each item used by this one, looks up the property named after that item on this item's
     * structured type. Only navigation properties whose on-delete actions include CASCADE add the
     * item; names that match no navigation property are skipped.
     */
    private List<JPAConfigurationItem> findCascadedItems(JPAConfigurationItem item, EntityDataModel entityDataModel)
            throws ClassNotFoundException {
        List<JPAConfigurationItem> cascadedItems = new ArrayList<>();
        String itemClass = item.getType();
        Set<JPAConfigurationItem> using = item.getUsing();
        for (JPAConfigurationItem usingItem : using) {
            StructuredType itemType = EntityDataModelUtil.getAndCheckStructuredType(entityDataModel,
                    Class.forName(itemClass));
            StructuralProperty structuralProperty = itemType.getStructuralProperty(usingItem.getName());
            if (structuralProperty instanceof NavigationProperty) {
                NavigationProperty property = (NavigationProperty) structuralProperty;
                if (property.getOnDeleteActions().contains(OnDeleteAction.CASCADE)) {
                    cascadedItems.add(usingItem);
                }
            }
        }
        return cascadedItems;
    }

    /**
     * Runs the query on the default DAO, outside any transaction. Each row is processed with the
     * expanded properties before conversion. Configuration items and values are converted to the
     * Java type of odataType, and any other row is returned as it came.
     */
    public List<Object> executeQueryListResult(final JPAQuery query,
                                               final String odataType,
                                               final EntityDataModel entityDataModel,
                                               final List<String> expandedProperties) throws ODataDataSourceException {

        List<?> queryResult = oDataDAO.executeQueryListResult(query);
        Class<?> javaType = entityDataModel.getType(odataType).getJavaType();
        List<Object> convertedResult = new ArrayList<>();
        for (Object result : queryResult) {
            proxyProcessor.process(result, expandedProperties);
            if (result instanceof JPAConfigurationItem) {
                JPAConfigurationItem item = (JPAConfigurationItem) result;
                convertedResult.add(itemMapper.convertDSEntityToOData(item, javaType, entityDataModel));
            } else if (result instanceof JPAConfigurationValue) {
                JPAConfigurationValue value = (JPAConfigurationValue) result;
                convertedResult.add(valueMapper.convertDSEntityToOData(value, javaType, entityDataModel));
            } else {
                convertedResult.add(result);
            }
        }
        return convertedResult;
    }

    /**
     * Replaces the item's used-by set with stored copies of each owner, adding this item to each
     * owner's using set in memory. A missing owner raises ODataBadRequestException. The owners are
     * returned so the caller can write them after the item itself.
     */
    private Set<JPAConfigurationItem> findUsedByItemsAndUpdate(JPAConfigurationItem configItem,
                                                               EntityDataModel entityDataModel,
                                                               boolean checkNotLinked,
                                                               JPAODataDAO transactionDAO)
            throws StorageException, ODataEntityAlreadyLinkedException, ODataDataSourceException,
            ODataBadRequestException {
        Set<JPAConfigurationItem> newUsedByItems = new HashSet<>();
        Collection<JPAConfigurationItem> usedByItems = configItem.getUsedBy();
        for (JPAConfigurationItem usedByItem : usedByItems) {
            String usedByItemId = usedByItem.getId();
            JPAConfigurationItem existingItem = transactionDAO.findById(JPAConfigurationItem.class, usedByItemId);
            if (existingItem != null) {
                if (checkNotLinked) {
                    checkNotLinkedItems(configItem, existingItem, entityDataModel);
                }
                existingItem.addUsing(configItem);
                newUsedByItems.add(existingItem);
            } else {
                throw new ODataBadRequestException(
                        "The related used by item doesn't exist in database: " + usedByItemId);
            }
        }
        configItem.setUsedBy(newUsedByItems);
        return newUsedByItems;
    }

    /**
     * For every item the owner already uses under the same name as configItem, looks up that
     * property on the owner's type. If the property is single-valued the link is refused. Example:
     * an owner already using an item named "p" rejects a second item named "p" unless "p" is a
     * collection property.
     */
    private void checkNotLinkedItems(JPAConfigurationItem configItem, JPAConfigurationItem usedByItem,
            EntityDataModel entityDataModel) throws ODataDataSourceException, ODataEntityAlreadyLinkedException {
        Collection<JPAConfigurationItem> using = usedByItem.getUsing();
        for (JPAConfigurationItem usingItem : using) {
            if (configItem.getName().equals(usingItem.getName())) {
                Class<?> javaType;
                try {
                    javaType = Class.forName(usedByItem.getType());
                } catch (ClassNotFoundException e) {
                    throw new ODataDataSourceException(e.getMessage());
                }
                StructuredType type = EntityDataModelUtil.getAndCheckStructuredType(entityDataModel, javaType);
                StructuralProperty property = type.getStructuralProperty(configItem.getName());
                if (!property.isCollection()) {
                    throw new ODataEntityAlreadyLinkedException(String.format("Not possible to link the entity with "
                            + "id '%s' to the entity with id '%s' because another entity is already linked and the "
                            + "property that links them is not a collection", configItem.getId(), usedByItem.getId()));
                }
            }
        }
    }

    /**
     * Rebuilds the using set. Entity-typed items are loaded and must exist, otherwise
     * ODataBadRequestException is raised. Complex-typed items are created anew with
     * updateIfPresent false, relying on the old ones having been removed already. Each gets this
     * item in its used-by set.
     */
    private Set<JPAConfigurationItem> findUsingItemsAndUpdate(JPAConfigurationItem configItem,
            EntityDataModel entityDataModel, JPAODataDAO transactionDAO)
            throws StorageException, ODataBadRequestException {
        Set<JPAConfigurationItem> newUsingItems = new HashSet<>();
        Collection<JPAConfigurationItem> usingItems = configItem.getUsing();
        for (JPAConfigurationItem usingItem : usingItems) {
            try {
                JPAConfigurationItem item;
                if (!EntityDataModelUtil.isComplexType(entityDataModel.getType(Class.forName(usingItem.getType())))) {
                    String usingItemId = usingItem.getId();
                    item = transactionDAO.findById(JPAConfigurationItem.class, usingItemId);
                    if (item == null) {
                        throw new ODataBadRequestException(
                                "The related item doesn't exist in database: " + usingItemId);
                    }
                } else {
                    item = transactionDAO.create(usingItem, false);
                }
                item.addUsedBy(configItem);
                newUsingItems.add(item);
            } catch (ClassNotFoundException e) {
                throw new ODataSystemException("Class not found: " + usingItem.getType(), e);
            }
        }
        configItem.setUsing(newUsingItems);
        return newUsingItems;
    }

    /**
     * Loads each owner by id and removes the item from its using set; owners that are no longer
     * stored are skipped. The item's used-by set is then cleared, and the loaded owners are
     * returned for the caller to write.
     */
    private Set<JPAConfigurationItem> findItemsUsingAndRemove(JPAConfigurationItem configItem,
            JPAODataDAO transactionDAO) throws StorageException {
        Set<JPAConfigurationItem> usedByItems = new HashSet<>();
        Collection<JPAConfigurationItem> usingItems = configItem.getUsedBy();
        for (JPAConfigurationItem usingItem : usingItems) {
            String usingItemId = usingItem.getId();
            JPAConfigurationItem existingItem = transactionDAO.findById(JPAConfigurationItem.class, usingItemId);
            if (existingItem != null) {
                existingItem.getUsing().remove(configItem);
                usedByItems.add(existingItem);
            }
        }
        configItem.setUsedBy(new HashSet<>());
        return usedByItems;
    }

    /**
     * Detaches every complex-typed child and writes the item without them before removing each
     * child, so the stored item no longer refers to rows that are about to be deleted. An
     * unloadable type name raises ODataSystemException.
     */
    private void removeLinkedComplexObjects(JPAConfigurationItem item, EntityDataModel entityDataModel,
            JPAODataDAO transactionDAO) throws StorageException {
        Set<JPAConfigurationItem> itemsToRemove = new HashSet<>();
        Set<JPAConfigurationItem> usedItems = item.getUsing();
        for (JPAConfigurationItem usedItem : usedItems) {
            try {
                if (EntityDataModelUtil.isComplexType(entityDataModel.getType(Class.forName(usedItem.getType())))) {
                    itemsToRemove.add(usedItem);
                }
            } catch (ClassNotFoundException e) {
                throw new ODataSystemException("Class not found: " + usedItem.getType(), e);
            }
        }
        if (!itemsToRemove.isEmpty()) {
            LOG.debug("Removing {} existing config items for config objects linked to: {}", itemsToRemove.size(),
                    item);
            item.getUsing().removeAll(itemsToRemove);
            transactionDAO.update(item);
            for (JPAConfigurationItem itemToRemove : itemsToRemove) {
                transactionDAO.remove(itemToRemove);
            }
        }
    }

    /**
     * Works on the stored item's own in-memory used-by collection, without looking the owners up
     * again; each owner is written after the item is removed from its using set.
     */
    private void removeLinksToExistingObject(JPAConfigurationItem existingItemToUpdate, JPAODataDAO transactionDAO)
            throws StorageException {
        Collection<JPAConfigurationItem> usedByItems = existingItemToUpdate.getUsedBy();
        for (JPAConfigurationItem usingItem : usedByItems) {
            usingItem.getUsing().remove(existingItemToUpdate);
            transactionDAO.update(usingItem);
        }
    }

    /**
     * Same form as getTransactionId but private, so overriding getTransactionId does not change
     * the ids used by createLink and deleteLink.
     */
    private String createTransactionID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Any failure while rolling back is wrapped in ODataDataSourceException. When called inside a
     * catch block, this wrapper replaces the exception being handled.
     */
    private void rollbackTransaction(String transactionId, Object entity) throws ODataException {
        try {
            LOG.debug("Rolling back Transaction : {} for entity : {}", transactionId, entity);
            transactionManager.rollbackTransaction(transactionId);
        } catch (Exception e) {
            throw new ODataDataSourceException("Error rolling back transaction " + transactionId, e);
        }
    }

    /**
     * Seeds the default environment only when no item of the Environment type is stored. It uses
     * updateIfPresent true, and a null URI, which create does not read.
     */
    private void initializeEnvironment() throws ODataException {
        if (!isEntityPresent(Environment.class)) {
            LOG.info("Could not find Environment Entity : {} . Creating new Environment Entity.",
                    DEFAULT_ENVIRONMENT_NAME);
            Environment environment = new Environment();
            environment.setId(DEFAULT_ENVIRONMENT_ID);
            environment.setName(DEFAULT_ENVIRONMENT_NAME);
            create(null, environment, edmRegistry.getEntityDataModel(), true);
            LOG.info("Default Environment entity created.");
        }
    }

    private boolean isEntityPresent(Class<?> entityClass) {
        Entity jpaConfigItemAnno = JPAConfigurationItem.class.getAnnotation(Entity.class);
        if (jpaConfigItemAnno != null && !Strings.isNullOrEmpty(jpaConfigItemAnno.name())) {
            List<JPAConfigurationItem> entities = oDataDAO.executeQueryListResult("from "
                    + jpaConfigItemAnno.name()
                    + " where Type = :Type", ImmutableMap.of("Type", entityClass.getName()));
            if (entities != null && entities.size() > 0) {
                if (entities.size() > 1) {
                    LOG.warn("Found more than 1 {} Entity.", entityClass.getSimpleName());
                }
                return true;
            }
        } else {
            throw new ODataSystemException("Could not get Entity name to fetch " + entityClass.getSimpleName()
                    + " entities.");
        }
        return false;
    }

    /**
     * Runs only when auto-registration is enabled. The capability refers to the default
     * environment by id alone. Presence is checked by type, while update matches by id, so a
     * stored capability with another id leads update to create this one. Failures are logged
     * without the exception and startup continues.
     */
    private void initializeTokenServiceCapability() {
        if (tokenServiceRegisterer.isAutoRegistrationEnabled()) {
            LOG.debug("The command line flag '--auto-register' is set. Updating TokenServiceCapability");
            try {
                final Environment environment = new Environment();
                environment.setId(DEFAULT_ENVIRONMENT_ID);

                final TokenServiceCapability tokenService = new TokenServiceCapability();
                tokenService.setEnvironment(environment);
                tokenService.setId(TokenServiceRegisterer.TOKEN_SERVICE_ID);
                tokenService.setUri(tokenServiceRegisterer.getTokenServiceUri());

                if (isEntityPresent(TokenServiceCapability.class)) {
                    update(null, tokenService, edmRegistry.getEntityDataModel());
                    LOG.info("The TokenService role has been updated.");
                } else {
                    create(null, tokenService, edmRegistry.getEntityDataModel());
                    LOG.info("The TokenService role has been registered");
                }
            } catch (ODataException | ConfigurationException e) {
                LOG.error("Unable to register TokenService role within discovery service");
            }
        }
    }
}
