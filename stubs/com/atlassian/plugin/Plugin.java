/* Stand-in for the host's plug-in system: an installed plug-in. */
package com.atlassian.plugin;

public class Plugin {
    private final String key;

    public Plugin(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
