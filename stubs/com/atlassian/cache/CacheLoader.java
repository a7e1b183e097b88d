/* Stand-in for the host's cache API: fills a cache miss. */
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
