package com.jaldeza.web.client.impl;

import com.jaldeza.odata.client.property.PropertyUtils;
import com.jaldeza.web.client.cache.CacheProvider;

import java.util.Properties;

/**
 * Subclasses must call setCaching before cacheEnabled can report true.
 */
public abstract class CommonProvider {

	/**
	 * Create a cache provide factory.
	 */
	private CacheProvider cacheFactory = new CacheProvider();

	/**
	 * Indicates if the cache is enabled for this provider.
	 */
	private boolean useCache;

	/**
	 * Method is used to set up the caching based on the provided properties information.
	 * Caching is enabled only if CacheEnabled is set to true and the expiration duration
	 * is either not set or greater than zero.
	 * 
	 * @param properties the properties holding the cache settings
	 */
	protected void setCaching(Properties properties) {
		Long expirationDuration = PropertyUtils.getLongProperty(properties.getProperty("CacheExpirationDuration"));
		// The match is case-sensitive, so only the exact string "true" enables caching; "True" or
		// a missing key leaves it off. A null duration still allows caching, while zero or
		// negative turns it off.
		useCache = properties.getProperty("CacheEnabled", "false").equals("true") &&
				(expirationDuration == null || expirationDuration > 0);
	}

	/**
	 * Return the cache provide factory.
	 * 
	 * @return Cache provide factory
	 */
	public CacheProvider getCacheFactory() {
		return cacheFactory;
	}

	/**
	 * Return true if the cache is enabled.
	 * 
	 * @return true if the cache is enabled
	 */
	public boolean cacheEnabled() {
		return useCache;
	}
}
