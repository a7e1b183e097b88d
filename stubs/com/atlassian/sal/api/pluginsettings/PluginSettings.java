/* Stand-in for the host's settings API: one in-memory map of settings. */
package com.atlassian.sal.api.pluginsettings;

import java.util.HashMap;
import java.util.Map;

public class PluginSettings {
    private final Map<String, Object> settings = new HashMap<>();

    public synchronized Object get(String key) {
        return settings.get(key);
    }

    public synchronized Object put(String key, Object value) {
        return settings.put(key, value);
    }
}
