/*
 * Builds one process-wide OData client for the content service and, when caching is on, puts a
 * cache in front of its entity reads. The constructor copies the two cache attributes into
 * Properties for CommonProvider.setCaching and keeps the expiration. It then wraps the service URI
 * in CachingClient. CachingClient checks the inherited cache factory before it calls the service,
 * and it stores non-null results with that expiration.
 */
package com.jaldeza.web.content.client.impl;

import com.jaldeza.odata.client.ODataClient;
import com.jaldeza.odata.client.api.ODataClientQuery;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;
import com.jaldeza.odata.client.property.PropertyUtils;
import com.jaldeza.web.client.impl.CommonProvider;
import com.jaldeza.web.content.client.util.ClientCacheKeyEnhancer;
import com.tridion.configuration.Configuration;
import com.tridion.configuration.ConfigurationException;
import com.tridion.configuration.ConfigurationHelper;
import com.tridion.configuration.XMLConfigurationReader;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the content client of the content service that cd_client_conf.xml names
 * (/ServiceConfig/ContentService @ServiceUri, @CacheEnabled, @CacheExpirationDuration in seconds). With caching
 * on, entity query results are kept under the query's cache key enhanced with the user agent, full URL and user
 * conditions of the current request.
 */
public final class ContentClientProvider extends CommonProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ContentClientProvider.class);

    private static final String CONFIG_FILE = "cd_client_conf.xml";

    private static final String CONTENT_SERVICE = "/ServiceConfig/ContentService";

    /**
     * Assigned only by getInstance, on the first call that gets past construction.
     */
    private static ContentClientProvider instance;

    private final ODataClient contentClient;

    /**
     * Expiration in seconds, handed to the cache with each stored entity.
     */
    private final Long expirationDuration;

    private ContentClientProvider() {
        try {
            Configuration configuration = ConfigurationHelper.getConfiguration(
                    new XMLConfigurationReader().readConfiguration(CONFIG_FILE), CONTENT_SERVICE);
            Properties properties = new Properties();
            // Only attributes that are present are copied, so setCaching sees a missing key rather
            // than an empty value. ClientCachingTest shows that caching stays on with no duration.
            for (String name : new String[] {"CacheEnabled", "CacheExpirationDuration"}) {
                if (configuration.hasAttribute(name)) {
                    properties.setProperty(name, configuration.getAttribute(name));
                }
            }
            // setCaching fills the inherited state that cacheEnabled() in CachingClient reads
            // later on each entity request.
            setCaching(properties);
            expirationDuration = PropertyUtils.getLongProperty(properties.getProperty("CacheExpirationDuration"));
            contentClient = new CachingClient(configuration.getAttribute("ServiceUri"));
            LOG.debug("Content service client for {}, caching: {}", configuration.getAttribute("ServiceUri"), cacheEnabled());
        } catch (ConfigurationException e) {
            // A failed configuration read becomes an unchecked exception and instance stays null,
            // so a later getInstance call tries the read again.
            throw new ODataClientRuntimeException("Could not read " + CONTENT_SERVICE + " of " + CONFIG_FILE, e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one provider and read the file once.
     */
    public static synchronized ContentClientProvider getInstance() {
        if (instance == null) {
            instance = new ContentClientProvider();
        }
        return instance;
    }

    public ODataClient getContentClient() {
        return contentClient;
    }

    /**
     * Reads entity queries through the cache when caching is on.
     */
    private final class CachingClient extends ODataClient {

        private CachingClient(String serviceUri) {
            super(serviceUri);
        }

        @Override
        public Object getEntity(String entityTypeName, ODataClientQuery query) {
            // Goes straight to the service when caching is off or the query is not an
            // ODataV2ClientQuery.
            if (!cacheEnabled() || !(query instanceof ODataV2ClientQuery)) {
                return super.getEntity(entityTypeName, query);
            }
            // The key combines the query's key with the request's user agent, full URL and user
            // conditions. For example, the same query from Firefox and from curl is stored under
            // two keys.
            String key = new ClientCacheKeyEnhancer(query.getCacheKey()).addUserAgent().addRequestFullUrl()
                    .addUserConditions().compile();
            Object entity = getCacheFactory().get(key);
            // A null from the cache means a miss. Null entities are never stored, so a missing
            // entity is fetched from the service again on every call.
            if (entity == null) {
                entity = super.getEntity(entityTypeName, query);
                if (entity != null) {
                    getCacheFactory().put(key, entity, expirationDuration);
                }
            }
            return entity;
        }
    }
}
