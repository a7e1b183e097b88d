/*
 * Checks the plugin's group manage page and global configuration page through a HostLauncher
 * started on a free port for each test. Anonymous callers of the manage page are redirected to the
 * product's login with the full requested address as destination; one test builds the servlet by
 * hand with a Confluence licence manager and serves it from its own Jetty server to see that
 * product's login path. Group owners, direct or through a group, get the manage page and others
 * get 403, while the configuration page answers only administrators, and posting its form is
 * checked through the stored plugin settings and the analytics event printed to standard output.
 * The last test renders the Soy form template directly with the context a licensed administrator
 * would get.
 */
package com.norsabex.groupadmin.servlets;

import static host.TestSupport.get;
import static host.TestSupport.printedBy;
import static host.TestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationService;

import host.HostLauncher;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServletsTest {
    /**
     * The groupname query is part of the address, so it must appear again in the login
     * destination.
     */
    private static final String MANAGE = "/plugins/servlet/delegated-groups/manage?groupname=developers";
    private static final String CONFIGURATION = "/plugins/servlet/delegated-groups/configuration";

    private HostLauncher launcher;

    @BeforeEach
    void start() throws Exception {
        launcher = new HostLauncher(0);
    }

    @AfterEach
    void stop() {
        launcher.stop();
    }

    @Test
    void manageGroupSendsAnonymousCallersToTheJiraLoginWithTheWholeAddressAsDestination() throws Exception {
        HttpResponse<String> response = get(launcher, MANAGE, null);
        assertEquals(302, response.statusCode());
        // The redirect is absolute, built on the host address the request used.
        String base = "http://localhost:" + launcher.port;
        // The whole requested address, query included, is URL-encoded into os_destination.
        assertEquals(base + "/login.jsp?os_destination=" + URLEncoder.encode(base + MANAGE, StandardCharsets.UTF_8),
                response.headers().firstValue("Location").orElse(null));
    }

    @Test
    void manageGroupSendsAnonymousCallersOfAnotherProductToItsLoginAction() throws Exception {
        // The licence manager names the Confluence plugin key, so the servlet chooses that
        // product's login.action instead of Jira's login.jsp.
        ManageGroupServlet servlet = new ManageGroupServlet(launcher.host.get(TemplateRenderer.class),
                launcher.host.get(UserManager.class), launcher.host.get(DelegationService.class),
                new PluginLicenseManager(Constants.CONFLUENCE_PLUGIN_KEY));
        // Port 0 binds any free port; the bound port is read from the connector once the server
        // has started.
        Server server = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), "/manage");
        server.setHandler(context);
        server.start();
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/manage?groupname=a")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // Only the login path is checked, not the host part of the destination.
            assertTrue(response.headers().firstValue("Location").orElse("").contains("/login.action?os_destination="));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server holding its
            // port.
            server.stop();
        }
    }

    @Test
    void manageGroupIsForbiddenToNonOwnersAndShownToOwners() throws Exception {
        // bob owns no group that gives him developers.
        assertEquals(403, get(launcher, MANAGE, "bob").statusCode());

        HttpResponse<String> page = get(launcher, MANAGE, "alice");
        assertEquals(200, page.statusCode());
        // The page hands the group name to its script as a variable.
        assertTrue(page.body().contains("var groupName = \"developers\";"), page.body());
        // bob owns testers through his group team-leads
        assertEquals(200, get(launcher, "/plugins/servlet/delegated-groups/manage?groupname=testers", "bob").statusCode());
    }

    @Test
    void configurationShowsAdministratorsTheLicenceMessageAndIsNotFoundForOthers() throws Exception {
        HttpResponse<String> page = get(launcher, CONFIGURATION, "admin");
        assertEquals(200, page.statusCode());
        // Without a licence, administrators get the page with the licence message instead of the
        // form.
        assertTrue(page.body().contains("requires a license in order to function"), page.body());

        // Non-administrators and anonymous callers get 404, not 403 or a login redirect.
        assertEquals(404, get(launcher, CONFIGURATION, "alice").statusCode());
        assertEquals(404, get(launcher, CONFIGURATION, null).statusCode());
    }

    @Test
    void postingTheFormStoresTheSettingsAndReportsStatisticsOff() throws Exception {
        // The form has no sendStatistics field, which makes the post count as statistics turned
        // off.
        String form = "excludeGroupsSelector=backend&whiteListGroupsSelector=developers,testers&whiteListOnOff=on"
                + "&whiteListedDomains=example.com&whitelistRadio=include";
        // printedBy captures the analytics event that the post prints.
        String printed = printedBy(() -> assertEquals(200, request(launcher, "POST", CONFIGURATION, "admin",
                "application/x-www-form-urlencoded", form).statusCode()));
        assertTrue(printed.contains("\"type\":\"general_config\""), printed);
        assertTrue(printed.contains("\"sendStatistics\":false"), printed);

        PluginSettings settings = launcher.host.get(PluginSettingsFactory.class).createGlobalSettings();
        // Without sendStatistics in the post, analytics is stored as off.
        assertEquals("off", settings.get("norsabex.delegated.group.global.configuration.analytics"));
        assertEquals("backend", settings.get("norsabex.delegated.group.global.configuration.excludeGroups"));
        assertEquals("example.com", settings.get("norsabex.delegated.group.global.configuration.whiteListedDomains"));
        assertEquals("include", settings.get("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio"));
        // The group list is stored just as it was posted.
        assertEquals("developers,testers", settings.get("norsabex.delegated.group.global.configuration.whiteListGroups"));

        // Switching the whitelist off clears the stored domains.
        request(launcher, "POST", CONFIGURATION, "admin", "application/x-www-form-urlencoded",
                "sendStatistics=on&whiteListedDomains=example.com");
        assertEquals("", settings.get("norsabex.delegated.group.global.configuration.whiteListedDomains"));
        // sendStatistics=on turns analytics back on.
        assertEquals("on", settings.get("norsabex.delegated.group.global.configuration.analytics"));
    }

    @Test
    void theFormPostsTheFieldsThatDoPostReads() {
        // Behind the licence check: the form that a licensed administrator gets.
        Map<String, Object> context = new HashMap<>();
        // These keys are the template's parameters, filled the way the servlet fills them for a
        // licensed administrator.
        context.put("supportBar", new SupportBarService().getHtml());
        context.put("sendStatistics", "on");
        context.put("contextPath", "/jira");
        // No exclude groups stored; the template must still render.
        context.put("excludeGroups", null);
        context.put("whiteListGroups", "developers");
        context.put("whiteListOnOff", "off");
        context.put("whiteListedDomains", "");
        context.put("includeOrExclude", "exclude");
        StringBuilder page = new StringBuilder();
        // Rendered with the host's Soy renderer from the plugin's resource module.
        launcher.host.get(SoyTemplateRenderer.class).render(page, launcher.host.pluginKey + ":delegated-group-admin-resources",
                "norsabex.templates.delegatedgroups.general.configurations.renderConfig", context);

        String html = page.toString();
        assertTrue(html.contains(new SupportBarService().getHtml()), html);
        // The form posts back to the configuration servlet under the product's context path.
        assertTrue(html.contains("action=\"/jira" + CONFIGURATION + "\""), html);
        // Each checked control reflects its context value: statistics on, whitelist groups filled
        // in, exclude chosen.
        assertTrue(html.contains("name=\"sendStatistics\" checked"), html);
        assertTrue(html.contains("name=\"whiteListGroupsSelector\" value=\"developers\""), html);
        assertTrue(html.contains("value=\"exclude\" checked"), html);
        // The quote and bracket after whiteListOnOff make that check match only the exact field
        // name, not a longer one.
        for (String field : new String[] {"excludeGroupsSelector", "whiteListOnOff\">", "whiteListedDomains", "whitelistRadio"}) {
            assertTrue(html.contains("name=\"" + field), field);
        }
    }
}
