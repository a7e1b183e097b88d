/*
 * Stand-in for the host's licence service. It stands in for the licence server, so it always
 * refuses: getLicense answers that there is no licence, whatever is set or started.
 */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class PluginLicenseManager {
    private final String pluginKey;

    public PluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    /** The key the plug-in is declared with. */
    public String getPluginKey() {
        return pluginKey;
    }
}
