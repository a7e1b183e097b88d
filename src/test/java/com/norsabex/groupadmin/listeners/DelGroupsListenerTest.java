/*
 * Checks the analytics events the listener posts as the app host starts, receives licence events
 * and stops, by capturing printed output with printedBy. Each test launches its own HostLauncher
 * and reaches the host through its host field, and the AfterEach method stops it. Posted events
 * print as JSON with a type field and mails print as Mail to lines, so the assertions search that
 * text.
 */
package com.norsabex.groupadmin.listeners;

import static host.TestSupport.printedBy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseAddedEvent;
import com.atlassian.upm.api.license.event.PluginLicenseUpdatedEvent;
import com.norsabex.groupadmin.analytics.DelGroupsAnalytics;
import com.norsabex.groupadmin.analytics.EventType;

import host.HostLauncher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DelGroupsListenerTest {
    private HostLauncher launcher;

    @AfterEach
    void stop() {
        // The field stays null when launching failed or when a test has already stopped its
        // launcher.
        if (launcher != null) {
            launcher.stop();
        }
    }

    @Test
    void enablingThisAppPostsTheInstallEventAndAnotherPluginIsIgnored() throws Exception {
        // Launching enables this app, which posts the install event carrying the fixture's
        // statistics: 2 delegated groups and at most 2 owners for one group.
        String printed = printedBy(() -> launcher = new HostLauncher(0));
        assertTrue(printed.contains("\"type\":\"install\""), printed);
        assertTrue(printed.contains("\"pluginKey\":\"com.norsabex.delegated-group-management-in-jira\""), printed);
        assertTrue(printed.contains("\"totalNoOfDelegatedGroups\":2"), printed);
        // testers is owned by alice and by the group team-leads
        assertTrue(printed.contains("\"maxNoOfOwnersForAGroup\":2"), printed);

        // Enabling a plugin with a different key prints nothing at all.
        assertEquals("", printedBy(() -> launcher.host.get(EventPublisher.class)
                .publish(new PluginEnabledEvent(new Plugin("com.example.another-app")))));
    }

    @Test
    void anAddedLicencePostsTheEventAndMailsTheAdministrators() throws Exception {
        launcher = new HostLauncher(0);
        String printed = printedBy(() -> launcher.host.get(PluginLicenseEventRegistry.class).publish(new PluginLicenseAddedEvent()));
        assertTrue(printed.contains("\"type\":\"license_added\""), printed);
        // The welcome mail goes to the administrator's address only; alice, who is not an
        // administrator, gets none.
        assertTrue(printed.contains("Mail to admin@example.com: Welcome to Delegated Group Management app"), printed);
        assertFalse(printed.contains("Mail to alice@example.com"), printed);
    }

    @Test
    void anUpdatedLicencePostsTheEventWithoutMail() throws Exception {
        launcher = new HostLauncher(0);
        String printed = printedBy(() -> launcher.host.get(PluginLicenseEventRegistry.class).publish(new PluginLicenseUpdatedEvent()));
        assertTrue(printed.contains("\"type\":\"license_updated\""), printed);
        assertFalse(printed.contains("Mail to"), printed);
    }

    @Test
    void stoppingPostsTheUninstallEvent() throws Exception {
        launcher = new HostLauncher(0);
        String printed = printedBy(launcher::stop);
        // Cleared so that the AfterEach method does not stop the already stopped launcher again.
        launcher = null;
        assertTrue(printed.contains("\"type\":\"uninstall\""), printed);
    }

    @Test
    void whileStatisticsAreOffOnlyTheGeneralConfigEventIsPosted() throws Exception {
        launcher = new HostLauncher(0);
        // With this global setting turned off, the licence event prints nothing, while
        // GENERAL_CONFIG posted directly still prints its event.
        launcher.host.get(PluginSettingsFactory.class).createGlobalSettings()
                .put("norsabex.delegated.group.global.configuration.analytics", "off");
        DelGroupsAnalytics analytics = launcher.host.get(DelGroupsAnalytics.class);

        assertEquals("", printedBy(() -> launcher.host.get(PluginLicenseEventRegistry.class).publish(new PluginLicenseUpdatedEvent())));
        assertTrue(printedBy(() -> analytics.postEventInfo(EventType.GENERAL_CONFIG)).contains("\"type\":\"general_config\""));
    }
}
