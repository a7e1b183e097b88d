/* Stand-in for the host's cache API: a named cache held by Guava; its loader, if any, fills a miss. */
package com.atlassian.cache;

import com.google.common.cache.CacheBuilder;

/**
 * Entries live in this JVM only, unlike the real cache API, which also offers caches replicated
 * across cluster nodes.
 */
public class Cache<K, V> {
    private final com.google.common.cache.Cache<K, V> entries;
    private final CacheLoader<K, V> loader;

    Cache(CacheLoader<K, V> loader, CacheSettings settings) {
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
        if (settings.expireAfterAccess != null) {
            builder.expireAfterAccess(settings.expireAfterAccess, settings.unit);
        }
        this.entries = builder.build();
        this.loader = loader;
    }

    public V get(K key) {
        V value = entries.getIfPresent(key);
        if (value == null && loader != null) {
            value = loader.load(key);
            if (value != null) {
                entries.put(key, value);
            }
        }
        return value;
    }

    public void put(K key, V value) {
        entries.put(key, value);
    }

    public void remove(K key) {
        entries.invalidate(key);
    }

    public void removeAll() {
        entries.invalidateAll();
    }
}
