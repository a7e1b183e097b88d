/* Stand-in for the host's cache API: how long an entry lives after its last read. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettings {
    final Long expireAfterAccess;
    final TimeUnit unit;

    CacheSettings(Long expireAfterAccess, TimeUnit unit) {
        this.expireAfterAccess = expireAfterAccess;
        this.unit = unit;
    }
}
