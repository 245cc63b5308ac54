/*
 * Converts annotated OData objects into a graph of JPAConfigurationItem rows, each holding named
 * JPAConfigurationValue rows plus links to the items it uses and the items that use it, and
 * converts such a graph back into OData objects. Going to storage, it walks the EDM properties of
 * an object. @ConfigValue primitives become value rows through TridionConfigValueMapper,
 * @UsingConfig properties recurse into linked items, and @UsedByConfig properties attach the
 * current item under a stored singleton or a newly converted item. Going back, it instantiates the
 * OData class and fills each property from value rows, using items or usedBy items, and queries
 * the DAO for unloaded complex-type children. Each direction threads one visited map through its
 * recursion so that cycles and repeated references resolve to a single instance.
 */
package com.jaldeza.web.discovery.datalayer;

import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.jaldeza.odata.api.ODataException;
import com.jaldeza.odata.api.ODataSystemException;
import com.jaldeza.odata.api.edm.ODataEdmException;
import com.jaldeza.odata.api.edm.model.EntityDataModel;
import com.jaldeza.odata.api.edm.model.EntityType;
import com.jaldeza.odata.api.edm.model.StructuralProperty;
import com.jaldeza.odata.api.edm.model.StructuredType;
import com.jaldeza.odata.api.edm.model.Type;
import com.jaldeza.odata.api.mapper.EntityMapper;
import com.jaldeza.odata.api.processor.datasource.ODataDataSourceException;
import com.jaldeza.odata.util.AnnotationsUtil;
import com.jaldeza.odata.util.edm.EntityDataModelUtil;
import com.jaldeza.odata.util.edm.PropertyVisitor;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigArea;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigItem;
import com.jaldeza.web.discovery.datalayer.annotations.ConfigValue;
import com.jaldeza.web.discovery.datalayer.annotations.UsedByConfig;
import com.jaldeza.web.discovery.datalayer.annotations.UsingConfig;
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem;
import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationValue;
import com.jaldeza.web.discovery.jpa.JPAODataDAO;
import com.jaldeza.web.discovery.jpa.ODataStorageTypeMapping;
import com.jaldeza.web.discovery.jpa.processors.ODataProxyProcessor;
import com.jaldeza.web.discovery.jpa.util.ReflectionUtil;
import com.tridion.broker.StorageException;
import com.tridion.storage.management.StorageManager;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.persistence.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * OData-JPA mapper for configuration item entities: converts OData objects to JPAConfigurationItem
 * graphs and back, with values stored as JPAConfigurationValue rows.
 */
@Component
public class TridionConfigItemMapper implements EntityMapper<Object, JPAConfigurationItem> {
    private static final Logger LOG = LoggerFactory.getLogger(TridionConfigItemMapper.class);

    private static final String JPA_CONFIG_TABLE_NAME = JPAConfigurationItem.class.getAnnotation(Entity.class).name();

    /**
     * Converts each primitive property value to a value row and back.
     */
    @Autowired
    private TridionConfigValueMapper configValueMapper;

    /**
     * Used only by initialize to obtain the DAO.
     */
    @Autowired
    private StorageManager storageManager;

    /**
     * Applied to a singleton item fetched from the database before it is linked.
     */
    @Autowired
    private ODataProxyProcessor proxyProcessor;


    /**
     * Null until initialize runs, so fetchSingletonEntity and getComplexTypeData depend on the
     * post-construct step having succeeded.
     */
    private JPAODataDAO oDataDAO;

    /**
     * Initialize the default DAO for the {@code ODATA_ENTITY_TYPE_MAPPING} storage type mapping.
     *
     * @throws ODataException If there is an error getting the default DAO.
     */
    @PostConstruct
    public void initialize() throws ODataException {
        try {
            // The cast assumes the default DAO for this item type is a JPAODataDAO; any other
            // implementation fails here with a ClassCastException.
            oDataDAO = (JPAODataDAO) storageManager.getDefaultDAO(
                    ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING.getItemType());
        } catch (StorageException e) {

            // Wrapping the storage failure makes bean initialization fail, and the root cause's
            // message is appended to the text.
            throw new ODataDataSourceException("Cannot get default DAO for type mapping: "
                    + ODataStorageTypeMapping.ODATA_ENTITY_TYPE_MAPPING + ". "
                    + Throwables.getRootCause(e).getMessage(), e);
        }
    }


    @Override
    public JPAConfigurationItem convertODataEntityToDS(Object odataObject,
                                                       EntityDataModel entityDataModel)
            throws ODataDataSourceException {
        return convertODataEntityToDS(odataObject, entityDataModel, new HashMap<>(), null);
    }

    private String getAreaFromAnnotation(Class<?> odataClass, ConfigArea configAreaAnno) {
        ConfigItem configItemAnno;
        try {
            configItemAnno = AnnotationsUtil.getAnnotation(odataClass, ConfigItem.class);
            return configItemAnno.area();
        } catch (ODataSystemException e) {
            if (configAreaAnno == null) {
                throw new ODataSystemException("No area definition for type " + odataClass, e);
            }
            return configAreaAnno.value();
        }
    }

    private JPAConfigurationItem convertODataEntityToDS(Object odataObject,
                                                        final EntityDataModel entityDataModel,
                                                        Map<Object, JPAConfigurationItem> visitedItems,
                                                        ConfigArea parentConfigAreaAnno)
            throws ODataDataSourceException {
        LOG.trace("convertODataEntityToDS: odataObject={}", odataObject);
        // An object already converted in this call returns its existing item, which ends recursion
        // when using and usedBy links form a cycle.
        if (visitedItems.containsKey(odataObject)) {
            return visitedItems.get(odataObject);
        }

        final Class<?> odataClass = odataObject.getClass();
        final StructuredType odataType = EntityDataModelUtil.getAndCheckStructuredType(entityDataModel, odataClass);
        LOG.debug("odataClass={}, odataType={}", odataClass, odataType);

        final JPAConfigurationItem configItem = new JPAConfigurationItem();
        // The item is registered before its properties are visited, so a reference back to this
        // object during recursion finds this item instead of recursing without end.
        visitedItems.put(odataObject, configItem);

        configItem.setType(odataClass.getName());
        configItem.setArea(getAreaFromAnnotation(odataClass, parentConfigAreaAnno));

        // Null for complex types, which have no key.
        final String keyPropertyName = getKeyPropertyName(odataType);
        // Complex-type objects have no key to supply an id, so each gets a fresh random UUID.
        // Entity types take their id from the key @ConfigValue property below.
        if (EntityDataModelUtil.isComplexType(odataType)) {
            configItem.setId(UUID.randomUUID().toString());
        }
        EntityDataModelUtil.visitProperties(entityDataModel, odataType, new PropertyVisitor<ODataDataSourceException>() {
            @Override
            public void visit(StructuralProperty property) throws ODataDataSourceException {
                LOG.debug("property={}, odataType={}", property, odataType);

                final String propertyName = property.getName();
                final Type propertyType = EntityDataModelUtil.getPropertyType(entityDataModel, property);
                final Object propertyValue = EntityDataModelUtil.getPropertyValue(property, odataObject);
                // The null check for non-nullable properties applies here only to complex-type
                // objects.
                if (EntityDataModelUtil.isComplexType(odataType) && propertyValue == null && !property.isNullable()) {
                    throw new ODataSystemException("Assigning null value to not nullable filed "
                            + propertyName + " of " + odataType);
                }
                Field field = property.getJavaField();

                // A single null @ConfigValue still produces a value row, with a null value and a
                // null type.
                if (field.getAnnotation(ConfigValue.class) != null) {
                    if (!EntityDataModelUtil.isPrimitiveType(propertyType)) {
                        throw new ODataSystemException("The @ConfigValue annotation can only be used on"
                                + " properties that are of a primitive type (not on properties of an entity or complex"
                                + " type). It cannot be used on the property '" + property + "' in the type: "
                                + odataType);
                    }
                    // The key property's value, as text, becomes the item id.
                    if (propertyName.equals(keyPropertyName)) {
                        configItem.setId(propertyValue.toString());
                    }
                    createAndLinkConfigValues(entityDataModel, configItem, property, propertyValue);
                } else if (propertyValue != null) {
                    UsingConfig usingConfigAnno = field.getAnnotation(UsingConfig.class);
                    UsedByConfig usedByConfigAnno = field.getAnnotation(UsedByConfig.class);
                    if (usingConfigAnno != null) {
                        if (!EntityDataModelUtil.isStructuredType(propertyType)) {
                            throw new ODataSystemException("The @UsingConfig annotation can only be used on"
                                    + " properties that are of a structured type. It cannot be used on the property '"
                                    + property + "' in the type: " + odataType);
                        }
                        // The field's @ConfigArea is passed down as the fallback area for the
                        // items it links to.
                        ConfigArea configAreaAnno = field.getAnnotation(ConfigArea.class);
                        createAndLinkUsedItems(entityDataModel, property, propertyValue, propertyName,
                                configItem, visitedItems, configAreaAnno);
                    } else if (usedByConfigAnno != null) {
                        if (!EntityDataModelUtil.isStructuredType(propertyType)) {
                            throw new ODataSystemException("The @UsedByConfig annotation can only be used on"
                                    + " properties that are of a structured type. It cannot be used on the property '"
                                    + property + "' in the type: " + odataType);
                        }
                        // The annotation's value, not the property name, is passed on as the link
                        // name.
                        createAndLinkUsingItems(entityDataModel, property, propertyValue, usedByConfigAnno.value(),
                                configItem, visitedItems);
                    }
                }
            }
        });

        return configItem;
    }

    /**
     * Returns the single key property name for entity types and null for anything else. For
     * example, a key set of {"Id"} yields "Id", while an empty set or a two-key set throws.
     */
    private String getKeyPropertyName(StructuredType odataType) {
        if (EntityDataModelUtil.isEntityType(odataType)) {
            Set<String> keyPropertyNames = EntityDataModelUtil.getKeyPropertyNames((EntityType) odataType);
            if (keyPropertyNames.size() != 1) {
                throw new ODataSystemException("OData entities that are mapped to configuration items must have"
                        + " exactly one key field, but he type '" + odataType + "' contains "
                        + keyPropertyNames.size() + " key fields: " + keyPropertyNames);
            }
            return keyPropertyNames.iterator().next();
        }
        return null;
    }

    /**
     * A collection produces one value row per element, all carrying the property's name. For
     * example, a list of two elements in property "Urls" gives two rows named "Urls", which the
     * reverse direction groups back under that name.
     */
    private void createAndLinkConfigValues(EntityDataModel entityDataModel, JPAConfigurationItem configItem,
                                           StructuralProperty property, Object propertyValue)
            throws ODataDataSourceException {
        if (property.isCollection()) {
            for (Object element : (Iterable<?>) propertyValue) {
                createAndLinkConfigValue(entityDataModel, configItem, property, element);
            }
        } else {
            createAndLinkConfigValue(entityDataModel, configItem, property, propertyValue);
        }
    }

    private void createAndLinkConfigValue(EntityDataModel entityDataModel, JPAConfigurationItem configItem,
                                          StructuralProperty property, Object propertyValue)
            throws ODataDataSourceException {
        // Both sides of the item-value relation are set, so the value belongs to the item from
        // either end.
        JPAConfigurationValue configValue = configValueMapper.convertODataEntityToDS(propertyValue, entityDataModel);
        configValue.setName(property.getName());
        configItem.addValue(configValue);
        configValue.setItem(configItem);
    }

    /**
     * One linked item is created per collection element, and all of them share the property name.
     */
    private void createAndLinkUsedItems(EntityDataModel entityDataModel, StructuralProperty property,
                                        Object propertyValue, String name, JPAConfigurationItem configItem,
                                        Map<Object, JPAConfigurationItem> visitedItems,
                                        ConfigArea parentConfigAreaAnno)
            throws ODataDataSourceException {
        if (property.isCollection()) {
            for (Object element : (Iterable<?>) propertyValue) {
                createAndLinkUsedItem(entityDataModel, element, name, configItem,
                        visitedItems, parentConfigAreaAnno);
            }
        } else {
            createAndLinkUsedItem(entityDataModel, propertyValue, name, configItem,
                    visitedItems, parentConfigAreaAnno);
        }
    }

    private void createAndLinkUsedItem(EntityDataModel entityDataModel, Object propertyValue, String name,
                                       JPAConfigurationItem configItem,
                                       Map<Object, JPAConfigurationItem> visitedItems,
                                       ConfigArea parentConfigAreaAnno)
            throws ODataDataSourceException {
        // Recursion shares the visited map. If one object is reached through two properties, it is
        // converted once, and the name set below is overwritten by the later property.
        JPAConfigurationItem linkedItem = convertODataEntityToDS(propertyValue, entityDataModel,
                visitedItems, parentConfigAreaAnno);
        // The linked item is named after the property, because the reverse direction matches using
        // items to @UsingConfig properties by this name.
        linkedItem.setName(name);
        configItem.addUsing(linkedItem);
        linkedItem.addUsedBy(configItem);
    }

    private void createAndLinkUsingItems(EntityDataModel entityDataModel, StructuralProperty property,
                                         Object propertyValue, String name, JPAConfigurationItem configItem,
                                         Map<Object, JPAConfigurationItem> visitedItems)
            throws ODataDataSourceException {
        if (property.isCollection()) {
            for (Object element : (Iterable<?>) propertyValue) {
                createAndLinkUsingItem(entityDataModel, element, name, configItem, visitedItems);
            }
        } else {
            createAndLinkUsingItem(entityDataModel, propertyValue, name, configItem, visitedItems);
        }
    }

    /**
     * Here the current item becomes a used item of the target, which is the reverse of
     * createAndLinkUsedItem. A singleton target must already be stored and is fetched rather than
     * converted. Any other target is converted with no fallback area.
     */
    private void createAndLinkUsingItem(EntityDataModel entityDataModel, Object propertyValue, String name,
                                        JPAConfigurationItem configItem,
                                        Map<Object, JPAConfigurationItem> visitedItems)
            throws ODataDataSourceException {
        JPAConfigurationItem linkedItem;
        try {
            if (EntityDataModelUtil.isSingletonEntity(entityDataModel, propertyValue)) {
                linkedItem = fetchSingletonEntity(propertyValue);
                if (linkedItem == null) {
                    throw new ODataDataSourceException("The singleton entity linked by " + name
                            + " is not stored: " + propertyValue.getClass().getName());
                }
            } else {
                linkedItem = convertODataEntityToDS(propertyValue, entityDataModel, visitedItems, null);
            }
            // The current item takes the annotation's name, because reading the target back groups
            // its using items by name and matches them against its @UsingConfig property names.
            configItem.setName(name);
            configItem.addUsedBy(linkedItem);
            // A fetched item may come back with a null using set, so an empty set is installed
            // before the current item is added.
            if (linkedItem.getUsing() == null) {
                linkedItem.setUsing(new HashSet<JPAConfigurationItem>());
            }
            linkedItem.addUsing(configItem);
        } catch (ODataEdmException e) {
            throw new ODataDataSourceException("Error linking using item for entity " + name
                    + ". " + Throwables.getRootCause(e).getMessage(), e);
        }
    }

    /**
     * A fresh visited map means the first object placed in it is the source entity.
     */
    @Override
    public <R> R convertDSEntityToOData(JPAConfigurationItem configItem, Class<R> odataClass,
                                        EntityDataModel entityDataModel)
            throws ODataDataSourceException {
        return convertDSEntityToOData(configItem, odataClass, entityDataModel, new HashMap<JPAConfigurationItem, Object>());
    }

    private <R> R convertDSEntityToOData(final JPAConfigurationItem configItem, Class<R> odataClass,
                                         final EntityDataModel entityDataModel,
                                         final Map<JPAConfigurationItem, Object> visitedItems)
            throws ODataDataSourceException {
        LOG.trace("convertDSEntityToOData: configItem={}, odataClass={}", configItem, odataClass);

        // A cycle or a repeated item returns the object already built for it, even if that object
        // is still being filled.
        if (visitedItems.containsKey(configItem)) {
            return (R) visitedItems.get(configItem);
        }

        R odataObject = (R) ReflectionUtil.newInstance(odataClass);
        // The object is registered before its properties are filled, so recursive references back
        // to this item resolve to it.
        visitedItems.put(configItem, odataObject);
        // This is true only in the top-level call. After the first put the map holds 1 entry,
        // while nested calls always see 2 or more.
        final boolean sourceEntity = visitedItems.size() == 1;
        final StructuredType odataType = EntityDataModelUtil.getAndCheckStructuredType(entityDataModel, odataClass);


        // HashMultimap keeps equal entries under one name only once and does not keep insertion
        // order, so collection properties receive their elements in hash order.
        final Multimap<String, JPAConfigurationValue> configValueMap = HashMultimap.create();
        for (JPAConfigurationValue configValue : configItem.getValues()) {
            configValueMap.put(configValue.getName(), configValue);
        }
        LOG.debug("configValueMap={}", configValueMap);

        // A null using set means the relation was not loaded. In that case complex-type
        // @UsingConfig properties are queried below, and entity-type @UsingConfig properties find
        // nothing in the empty usedItemMap.
        boolean loadUsingProperties = configItem.getUsing() == null;
        final Multimap<String, JPAConfigurationItem> usedItemMap = HashMultimap.create();
        if (!loadUsingProperties) {
            for (JPAConfigurationItem usedItem : configItem.getUsing()) {
                usedItemMap.put(usedItem.getName(), usedItem);
            }
        }
        LOG.debug("usedItemMap={}", usedItemMap);

        EntityDataModelUtil.visitProperties(entityDataModel, odataType, new PropertyVisitor<ODataDataSourceException>() {
            @Override
            public void visit(StructuralProperty property) throws ODataDataSourceException {
                LOG.debug("property={}, odataType={}", property, odataType);

                final String propertyName = property.getName();
                final Type propertyType = EntityDataModelUtil.getPropertyType(entityDataModel, property);
                Field field = property.getJavaField();
                Class<?> propertyJavaType = propertyType.getJavaType();

                List<Object> odataValues = new ArrayList<>();
                // One OData value is produced per stored row with this property's name, each
                // parsed into the property's Java type.
                if (field.getAnnotation(ConfigValue.class) != null) {
                    for (JPAConfigurationValue configValue : configValueMap.get(propertyName)) {
                        Object odataValue = configValueMapper.convertDSEntityToOData(configValue, propertyJavaType, entityDataModel);
                        odataValues.add(checkNullability(odataType, property, odataValue));
                    }
                } else {
                    UsingConfig usingConfigAnno = field.getAnnotation(UsingConfig.class);
                    UsedByConfig usedByConfigAnno = field.getAnnotation(UsedByConfig.class);
                    if (usingConfigAnno != null) {
                        Collection<JPAConfigurationItem> usedItemsForProperty = usedItemMap.get(propertyName);
                        // The using items were not loaded, so fetch the complex type items from the database
                        if (EntityDataModelUtil.isComplexType(propertyType) && loadUsingProperties) {
                            // The item's using children are loaded by its id and kept only when
                            // their stored type matches the property's class name.
                            usedItemsForProperty = getComplexTypeData(configItem.getId(), propertyJavaType.getName());
                        }
                        for (JPAConfigurationItem usedItem : usedItemsForProperty) {
                            Object odataValue = convertDSEntityToOData(usedItem,
                                    propertyJavaType, entityDataModel, visitedItems);
                            odataValues.add(checkNullability(odataType, property, odataValue));
                        }
                    } else if (usedByConfigAnno != null) {
                        // For List or Set fields, the first generic argument is the element class.
                        // For example, a Set<Foo> field collects the usedBy items whose stored
                        // type equals Foo's class name.
                        Class<?> usedByType = field.getType();
                        if (List.class.isAssignableFrom(usedByType) || Set.class.isAssignableFrom(usedByType)) {
                            usedByType = (Class<?>) ((ParameterizedType) field.getGenericType())
                                    .getActualTypeArguments()[0];
                        }
                        final String usedByTypeName = usedByType.getName();
                        for (JPAConfigurationItem usingItem : configItem.getUsedBy()) {
                            if (usingItem.getType().equals(usedByTypeName)) {
                                odataValues.add(convertDSEntityToOData(
                                        usingItem, usedByType, entityDataModel, visitedItems));
                            }
                        }
                    }
                }
                LOG.debug("odataValues={}", odataValues);

                // Collection properties are always set, and they may be set to an empty
                // collection.
                if (property.isCollection()) {
                    Collection<Object> propertyCollection = EntityDataModelUtil.createPropertyCollection(property);
                    propertyCollection.addAll(odataValues);
                    LOG.debug("Setting property '" + property + "' in the type: " + odataType
                            + " to collection: " + propertyCollection);
                    EntityDataModelUtil.setPropertyValue(property, odataObject, propertyCollection);
                } else {
                    // Only the top-level object must have a value for every non-nullable single
                    // property. Nested objects leave missing properties unset.
                    if (sourceEntity && odataValues.isEmpty() && !property.isNullable()) {
                        throw new ODataDataSourceException("No value found in the database for a non-nullable"
                                + " property: '" + property + "' in the type: " + odataType);
                    }
                    // Two stored rows or linked items under the same name make a single-valued
                    // property fail.
                    if (odataValues.size() > 1) {
                        throw new ODataDataSourceException("Multiple values found in the database for a"
                                + " non-collection property: '" + property + "' in the type: " + odataType);
                    }
                    if (!odataValues.isEmpty()) {
                        Object propertyValue = odataValues.get(0);
                        LOG.debug("Setting property '" + property + "' in the type: " + odataType
                                + " to value: " + propertyValue);
                        EntityDataModelUtil.setPropertyValue(property, odataObject, propertyValue);
                    } else {
                        LOG.debug("No value found for nullable property: '" + property + "' in the type: " + odataType);
                    }
                }
            }
        });

        return odataObject;
    }

    /**
     * Returns the value unchanged unless it is null for a non-nullable property, which throws.
     */
    private Object checkNullability(StructuredType odataType, StructuralProperty property, Object odataValue)
            throws ODataDataSourceException {
        if (odataValue == null && !property.isNullable()) {
            throw new ODataDataSourceException("Null value found in the database for a non-nullable property: '"
                    + property + "' in the type: " + odataType);
        }
        return odataValue;
    }


    /**
     * Looks up stored items whose type equals the singleton's class name and uses the first match,
     * logging a warning when there are several. The match is processed before it is returned, and
     * null is returned when nothing is stored.
     */
    private JPAConfigurationItem fetchSingletonEntity(Object singleton)
            throws ODataDataSourceException {
        JPAConfigurationItem configurationItem = null;

        String query = "from " + JPA_CONFIG_TABLE_NAME + " where Type = :Type";
        List<JPAConfigurationItem> environmentEntities = oDataDAO.executeQueryListResult(query,
                        ImmutableMap.<String, Object>of("Type", singleton.getClass().getName()));
        if (environmentEntities != null && environmentEntities.size() > 0) {
            if (environmentEntities.size() > 1) {
                LOG.warn("Found more than 1 Environment Entity.");
            }
            configurationItem = environmentEntities.get(0);
            proxyProcessor.process(configurationItem, null, null);
        }
        return configurationItem;
    }

    /**
     * Loads the item by id with its using set fetched in the same query, where DISTINCT removes
     * the duplicate roots the join produces. It then keeps the using children whose stored type
     * equals the given class name.
     */
    private List<JPAConfigurationItem> getComplexTypeData(final String configItemId,
                                                          String complexType) throws ODataDataSourceException {
        StringBuilder complexTypeDataQuery = new StringBuilder();
        complexTypeDataQuery.append("SELECT DISTINCT e1 from ").append(JPA_CONFIG_TABLE_NAME);
        complexTypeDataQuery.append(" e1 LEFT JOIN FETCH e1.using WHERE e1.id = :value1");
        List<JPAConfigurationItem> complexTypeConfigurations = new ArrayList<>();
        try {
            JPAConfigurationItem parentConfigItem = (JPAConfigurationItem) oDataDAO.executeQuerySingleResult(
                    complexTypeDataQuery.toString(), ImmutableMap.of("value1", configItemId));
            // When no item has this id, the result is an empty list.
            if (parentConfigItem != null) {
                for (JPAConfigurationItem usingConfig : parentConfigItem.getUsing()) {
                    if (usingConfig.getType().equals(complexType)) {
                        complexTypeConfigurations.add(usingConfig);
                        // Giving each selected child an empty, non-null using set makes its own
                        // conversion skip the database load path, so its @UsingConfig properties
                        // get no values.
                        usingConfig.setUsing(new HashSet<JPAConfigurationItem>());
                    }
                }
            }
            return complexTypeConfigurations;
        } catch (StorageException e) {
            throw new ODataDataSourceException("Error loading complex type for configuration item  "
                    + configItemId + Throwables.getRootCause(e).getMessage(), e);
        }
    }
}
