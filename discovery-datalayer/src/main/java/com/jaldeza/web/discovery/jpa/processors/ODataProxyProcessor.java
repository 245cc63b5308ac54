package com.jaldeza.web.discovery.jpa.processors;

import com.jaldeza.web.discovery.datalayer.model.jpa.JPAConfigurationItem;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Prepares detached query results for conversion: a relation that Hibernate did not load can not be read
 * once its session is closed, so an unloaded using set becomes null (the mappers read null as "not loaded"
 * and fetch what they need), and an unloaded used-by set becomes empty. Loaded relations are
 * followed, so the items they hold are prepared too.
 */
@Component
public class ODataProxyProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(ODataProxyProcessor.class);

    public void process(Object result, List<String> expandedProperties) {
        process(result, expandedProperties, null);
    }

    /**
     * @param expandedProperties the navigation properties the request expands, or null
     * @param processed          the items already prepared in this walk, or null to start one
     */
    public void process(Object result, List<String> expandedProperties, Set<Object> processed) {
        if (!(result instanceof JPAConfigurationItem)) {
            return;
        }
        Set<Object> done = processed == null ? Collections.newSetFromMap(new IdentityHashMap<>()) : processed;
        if (!done.add(result)) {
            return;
        }
        LOG.trace("Preparing {} (expanded: {})", result, expandedProperties);
        JPAConfigurationItem item = (JPAConfigurationItem) result;
        if (item.getUsing() != null && !Hibernate.isInitialized(item.getUsing())) {
            item.setUsing(null);
        } else if (item.getUsing() != null) {
            item.getUsing().forEach(used -> process(used, null, done));
        }
        if (!Hibernate.isInitialized(item.getUsedBy())) {
            item.setUsedBy(new HashSet<>());
        } else {
            item.getUsedBy().forEach(user -> process(user, null, done));
        }
    }
}
