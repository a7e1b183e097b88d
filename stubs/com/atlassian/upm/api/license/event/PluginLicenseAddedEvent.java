/* Stand-in for the host's app-management API: a licence was added for the app. */
package com.atlassian.upm.api.license.event;

public class PluginLicenseAddedEvent {
}
