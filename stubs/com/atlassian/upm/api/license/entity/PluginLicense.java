/* Stand-in for the host's app-management API: an app's licence. No stand-in ever holds one. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    Option<LicenseError> getError();
}
