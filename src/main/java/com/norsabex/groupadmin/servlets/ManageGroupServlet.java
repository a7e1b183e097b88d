/*
 * Serves a per-group management page over GET. A caller who is not logged in is redirected to the
 * application's login page, with the current URL as the return destination. A logged-in caller's
 * delegated groups are loaded and compared with the requested name, and only a match renders the
 * page. doGet runs these steps in that order, and the first failing step ends the request with a
 * redirect or a 403.
 */
package com.norsabex.groupadmin.servlets;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationService;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the manage-group page for one group, only to a logged-in user who holds a delegation for
 * that group.
 */
public class ManageGroupServlet extends HttpServlet {
    private static final long serialVersionUID = -9019919668940135048L;
    private static final Logger logger = LoggerFactory.getLogger(ManageGroupServlet.class);

    private final TemplateRenderer templateRenderer;
    private final UserManager userManager;
    private final DelegationService delegationService;
    private final PluginLicenseManager pluginLicenseManager;

    /**
     * The four collaborators are injected here and kept in final fields, so the servlet holds no
     * per-request state between calls.
     */
    public ManageGroupServlet(TemplateRenderer templateRenderer, UserManager userManager, DelegationService delegationService, PluginLicenseManager pluginLicenseManager) {
        this.templateRenderer = templateRenderer;
        this.userManager = userManager;
        this.delegationService = delegationService;
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @HtmlSafe
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // This sets INFO on the shared "com.norsabex" logger only while it has no explicit level,
        // so a level configured elsewhere is left alone and later requests change nothing.
        if (LogManager.getLogger("com.norsabex").getLevel() == null)
            LogManager.getLogger("com.norsabex").setLevel(Level.INFO);
        // Must run before the group check, which reads the remote user key and would fail with no
        // user.
        if (userManager.getRemoteUser() == null) {
            handleUnauthenticatedUser(req, resp);
            return;
        }

        // A missing parameter leaves this null, and that null is passed on to the delegation check
        // unchanged.
        String groupName = req.getParameter("groupname");
        logger.debug("User {} attempting to manage group {}", userManager.getRemoteUser(), groupName);

        if (!isUserAuthorizedForGroup(groupName)) {
            logger.info("User {} is not authorized to edit group {}", userManager.getRemoteUser(), groupName);
            // Returning right after sendError keeps the template from being written into a
            // response that is already committed.
            resp.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        renderManageGroupsPage(resp, groupName);
    }

    private void handleUnauthenticatedUser(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        logger.info("User accessing the manage groups is not logged in to the application");
        String redirectUrl = getRedirectUrl(req);
        logger.debug("Redirecting unauthenticated user to login page with URL: {}", redirectUrl);
        resp.sendRedirect(redirectUrl);
    }

    private String getRedirectUrl(HttpServletRequest req) {
        String scheme = req.getScheme();
        String serverName = req.getServerName();
        int serverPort = req.getServerPort();
        String contextPath = req.getContextPath();
        String queryString = req.getQueryString();
        String pluginKey = pluginLicenseManager.getPluginKey();

        String baseUrl = scheme + "://" + serverName + (serverPort != 80 && serverPort != 443 ? ":" + serverPort : "") + contextPath;
        // getRequestURL omits the query string, so it is added back here to bring the user back to
        // the same group.
        String redirectUrl = req.getRequestURL() + (queryString != null ? "?" + queryString : "");
        // The whole return URL, query included, is encoded so that it stays one os_destination
        // value: "?groupname=a&b" becomes "%3Fgroupname%3Da%26b".
        String encodedRedirectUrl = URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8);

        String loginUrl;
        // The plugin key picks the login page: this key goes to login.jsp, any other to
        // login.action.
        if (pluginKey.equals(Constants.JIRA_PLUGIN_KEY)) {
            loginUrl = "/login.jsp?os_destination=";
        } else {
            loginUrl = "/login.action?os_destination=";
        }

        return baseUrl + loginUrl + encodedRedirectUrl;
    }

    private boolean isUserAuthorizedForGroup(String groupName) {
        // This relies on doGet having already turned away anonymous callers, because the remote
        // user key is dereferenced without a null check.
        List<String> groupNames = delegationService.getGroupDelegation(userManager.getRemoteUserKey().getStringValue());
        // Access needs an exact, case-sensitive match with a delegated group name.
        boolean isAuthorized = groupNames.contains(groupName);
        logger.debug("User {} authorization status for group {}: {}", userManager.getRemoteUser(), groupName, isAuthorized);
        return isAuthorized;
    }

    private void renderManageGroupsPage(HttpServletResponse resp, String groupName) throws IOException {
        Map<String, Object> context = new HashMap<>();
        // The name goes into the template already wrapped in double quotes: admins becomes
        // "admins".
        context.put("groupName", "\"" + groupName + "\"");
        logger.debug("Rendering manage groups page for group {}", groupName);
        // The template output is written straight to the response writer, so nothing may be
        // written to the response before this call.
        templateRenderer.render("/templates/manageGroups.vm", context, resp.getWriter());
    }
}
