/*
 * Sends plug-in analytics events to a remote address by HTTP POST as JSON, and works out one usage
 * figure from the delegated groups. Each post reads the target address from a system property and
 * the statistics switch from the global plugin settings. It then adds the plugin key to the event
 * map, turns the map into JSON with Jackson and writes it as the request body. Every failure is
 * logged as a warning and never reaches the caller, so posting an event cannot break the action
 * that sent it.
 */
package com.norsabex.groupadmin.analytics;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationGroup;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts analytics events as JSON to the address that the system property ANALYTICS_URL_PROPERTY
 * names; nothing is sent while it is unset. While an administrator has switched statistics off,
 * only the GENERAL_CONFIG event that reports the switch is sent.
 */
public class DelGroupsAnalytics
{
    /**
     * The property is read again on every post, so setting or clearing it takes effect on the next
     * event without a restart.
     */
    public static final String ANALYTICS_URL_PROPERTY = "norsabex.analytics.url";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final PluginLicenseManager pluginLicenseManager;

    private static final Logger logger = LoggerFactory.getLogger(DelGroupsAnalytics.class);

    public DelGroupsAnalytics(PluginSettingsFactory pluginSettingsFactory, PluginLicenseManager pluginLicenseManager)
    {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    /**
     * The largest number of owners, owner users and owner groups together, of one group; 0 for no
     * groups.
     */
    public int getMaxNoOfOwners(List<DelegationGroup> delegationGroups)
    {
        // Owner rows are counted, not distinct people. Groups with 2 user owners and 1 group
        // owner, and with 0 and 4, give 4. A user listed twice in one group counts twice.
        int maxOwners = 0;
        for (DelegationGroup delegationGroup : delegationGroups)
            maxOwners = Math.max(maxOwners, delegationGroup.getUserOwners().length + delegationGroup.getGroupOwners().length);
        return maxOwners;
    }

    public void postEventInfo(EventType eventType)
    {
        // The one-argument form sends a map that holds only the event type, under the key type.
        Map<String, Object> eventDataMap = new HashMap<>();
        eventDataMap.put("type", eventType.toString());
        postEventInfo(eventType, eventDataMap);
    }

    public void postEventInfo(EventType eventType, Map<String, Object> eventDataMap)
    {
        String address = System.getProperty(ANALYTICS_URL_PROPERTY);
        String sendStatistics = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.analytics");
        // Nothing is sent when no address is set. Nothing is sent either when the switch holds any
        // value other than CAPTURE_ANALYTICS_ON (compared ignoring case) and the event is not
        // GENERAL_CONFIG. An unset switch counts as on.
        if (address == null || (sendStatistics != null && !sendStatistics.equalsIgnoreCase(Constants.CAPTURE_ANALYTICS_ON)
                && eventType != EventType.GENERAL_CONFIG))
            return;

        // This changes the caller's map in place, so a map that is used again still holds the
        // plugin key afterwards.
        eventDataMap.put(Constants.PLUGIN_KEY_KEY, pluginLicenseManager.getPluginKey());
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream())
            {
                body.write(new ObjectMapper().writeValueAsString(eventDataMap).getBytes(StandardCharsets.UTF_8));
            }
            // Asking for the response code waits for the server's reply. Any status of 300 or
            // more, redirects included, is only logged and is not retried.
            if (connection.getResponseCode() >= 300)
                logger.warn("Analytics event {} was refused: HTTP {}", eventType, connection.getResponseCode());
        }
        catch (Exception exception)
        {
            // The catch takes every exception, a malformed address and a JSON serialisation error
            // included, so a failed post only leaves a warning in the log.
            logger.warn("Analytics event {} could not be posted: {}", eventType, exception.getMessage());
        }
    }
}
