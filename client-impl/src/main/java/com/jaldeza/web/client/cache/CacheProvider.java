package com.jaldeza.web.client.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps client results by cache key, each until its expiration.
 */
public class CacheProvider {

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * @return the value under the key, or null when there is none or it expired
     */
    public Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null || entry.expiresAt < System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    /**
     * @param expirationDuration seconds the value is kept, or null to keep it
     */
    public void put(String key, Object value, Long expirationDuration) {
        long expiresAt = expirationDuration == null ? Long.MAX_VALUE
                : System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expirationDuration);
        entries.put(key, new Entry(value, expiresAt));
    }

    private static final class Entry {

        private final Object value;

        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
