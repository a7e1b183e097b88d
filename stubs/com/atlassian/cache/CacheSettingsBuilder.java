/* Stand-in for the host's cache API: builds CacheSettings. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/**
 * Only expiry after access can be set here; the real builder has further options.
 */
public class CacheSettingsBuilder {
    private Long expireAfterAccess;
    private TimeUnit unit;

    public CacheSettingsBuilder expireAfterAccess(long expireAfterAccess, TimeUnit unit) {
        this.expireAfterAccess = expireAfterAccess;
        this.unit = unit;
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccess, unit);
    }
}
