/* Stand-in for the host's cache API: one cache for each name, made on its first request. */
package com.atlassian.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManager {
    private final Map<String, Cache<?, ?>> caches = new ConcurrentHashMap<>();

    public <K, V> Cache<K, V> getCache(String name) {
        return getCache(name, null, new CacheSettingsBuilder().build());
    }

    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new Cache<>(loader, settings));
    }
}
