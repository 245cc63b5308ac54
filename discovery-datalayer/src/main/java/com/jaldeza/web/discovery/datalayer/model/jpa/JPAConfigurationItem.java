package com.jaldeza.web.discovery.datalayer.model.jpa;

import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;
import com.jaldeza.web.discovery.datalayer.model.EntitiesRegistry;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

/**
 * A stored configuration item: an OData entity of the class named by type, its primitive properties as
 * values, and its links to the items it uses and the items that use it. A linked item is named after the
 * property that links it; a root item has the empty name that the query rewriter looks for.
 */
@Entity(name = "CONFIGURATION_ITEM")
@EdmEntity(namespace = EntitiesRegistry.NAMESPACE, name = "ConfigurationItem", key = "Id")
@EdmEntitySet(name = "ConfigurationItems")
public class JPAConfigurationItem {

    @Id
    @Column(name = "ID")
    @EdmProperty(name = "Id", nullable = false)
    private String id;

    @Column(name = "TYPE")
    @EdmProperty(name = "Type")
    private String type;

    @Column(name = "NAME")
    @EdmProperty(name = "Name")
    private String name = "";

    @Column(name = "AREA")
    @EdmProperty(name = "Area")
    private String area;

    @OneToMany(mappedBy = "item", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @EdmNavigationProperty(name = "Values")
    private Set<JPAConfigurationValue> values = new HashSet<>();

    @ManyToMany
    @JoinTable(name = "CONFIGURATION_ITEM_LINK", joinColumns = @JoinColumn(name = "USED_BY_ID"),
            inverseJoinColumns = @JoinColumn(name = "USING_ID"))
    @EdmNavigationProperty(name = "Using")
    private Set<JPAConfigurationItem> using = new HashSet<>();

    @ManyToMany(mappedBy = "using", fetch = FetchType.EAGER)
    @EdmNavigationProperty(name = "UsedBy")
    private Set<JPAConfigurationItem> usedBy = new HashSet<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public Set<JPAConfigurationValue> getValues() {
        return values;
    }

    public void addValue(JPAConfigurationValue value) {
        values.add(value);
    }

    /**
     * @return the used items, or null when they were not loaded
     */
    public Set<JPAConfigurationItem> getUsing() {
        return using;
    }

    public void setUsing(Set<JPAConfigurationItem> using) {
        this.using = using;
    }

    public void addUsing(JPAConfigurationItem item) {
        using.add(item);
    }

    public Set<JPAConfigurationItem> getUsedBy() {
        return usedBy;
    }

    public void setUsedBy(Set<JPAConfigurationItem> usedBy) {
        this.usedBy = usedBy;
    }

    public void addUsedBy(JPAConfigurationItem item) {
        usedBy.add(item);
    }

    /**
     * Items are equal when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof JPAConfigurationItem && id != null && id.equals(((JPAConfigurationItem) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "JPAConfigurationItem[" + id + ", " + type + ", " + name + "]";
    }
}
