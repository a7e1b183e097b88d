/* Stand-in for the host's app-management API: the app's licence was changed. */
package com.atlassian.upm.api.license.event;

public class PluginLicenseUpdatedEvent {
}
