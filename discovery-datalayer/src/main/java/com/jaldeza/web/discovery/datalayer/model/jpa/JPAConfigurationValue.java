/*
 * Maps one row of CONFIGURATION_VALUE to a JPA entity that is also published as the OData set
 * ConfigurationValues, keyed by Id. Each value belongs to one configuration item through the
 * ITEM_ID column.
 */
package com.jaldeza.web.discovery.datalayer.model.jpa;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;
import com.jaldeza.web.discovery.datalayer.model.EntitiesRegistry;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

/**
 * A stored value of a configuration item: the property name, the value as text and its Java class name.
 */
@Entity(name = "CONFIGURATION_VALUE")
@EdmEntity(namespace = EntitiesRegistry.NAMESPACE, name = "ConfigurationValue", key = "Id")
@EdmEntitySet(name = "ConfigurationValues")
public class JPAConfigurationValue {

    /**
     * The persistence provider generates this on first persist, so it stays null on a new instance
     * until then.
     */
    @Id
    @GeneratedValue
    @Column(name = "ID")
    @EdmProperty(name = "Id", nullable = false)
    private Long id;

    @Column(name = "NAME")
    @EdmProperty(name = "Name")
    private String name;

    /**
     * The column holds at most 4000 characters of text.
     */
    @Column(name = "VALUE_TEXT", length = 4000)
    @EdmProperty(name = "Value")
    private String value;

    /**
     * Only written through this class; no getter reads it back.
     */
    @Column(name = "TYPE")
    @EdmProperty(name = "Type")
    private String type;

    /**
     * Owning side of the link to the item. It has no EdmProperty, so OData clients do not see it
     * as a property of the value.
     */
    @ManyToOne
    @JoinColumn(name = "ITEM_ID")
    private JPAConfigurationItem item;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setItem(JPAConfigurationItem item) {
        this.item = item;
    }

    @Override
    public String toString() {
        // Leaves out id, type and item, so printing a value never reads the item relation.
        return "JPAConfigurationValue[" + name + "=" + value + "]";
    }
}
