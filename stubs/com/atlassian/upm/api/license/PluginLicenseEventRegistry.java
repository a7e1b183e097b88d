/*
 * Stand-in for the host's app-management API: hands the licence events that the host publishes
 * to the registered listeners' @EventListener methods.
 */
package com.atlassian.upm.api.license;

import com.atlassian.event.api.EventPublisher;

public class PluginLicenseEventRegistry {
    private final EventPublisher listeners = new EventPublisher();

    public void register(Object listener) {
        listeners.register(listener);
    }

    public void unregister(Object listener) {
        listeners.unregister(listener);
    }

    /** The host's side. */
    public void publish(Object licenseEvent) {
        listeners.publish(licenseEvent);
    }
}
