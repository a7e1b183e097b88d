/*
 * Serves the admin-only global configuration page for the delegated group add-on. Both doGet and
 * doPost answer a missing or non-admin user with 404. doPost writes each form field to global
 * plugin settings and may post an analytics event, then calls doGet. doGet checks the add-on
 * license and renders either an error template or the configuration template, filled from the same
 * settings keys doPost writes.
 */
package com.norsabex.groupadmin.servlets;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.web.context.HttpContext;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.norsabex.general.support.SupportBarService;
import com.norsabex.groupadmin.analytics.DelGroupsAnalytics;
import com.norsabex.groupadmin.analytics.EventType;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GeneralConfigurationServlet extends HttpServlet {

    private final SoyTemplateRenderer soyTemplateRenderer;
    private final PageBuilderService pageBuilderService;
    private final SupportBarService supportBarService;
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    /**
     * A fresh global settings object is created for every single read and write, so no settings
     * are cached in the servlet between requests.
     */
    private final PluginSettingsFactory pluginSettingsFactory;
    /**
     * Only used to get the context path of the current request for the rendered template.
     */
    private final HttpContext httpContext;
    private final DelGroupsAnalytics delGroupsAnalytics;


    public GeneralConfigurationServlet(    SoyTemplateRenderer soyTemplateRenderer,
                                           PageBuilderService pageBuilderService,
                                           SupportBarService supportBarService,
                                           PluginLicenseManager pluginLicenseManager,
                                           UserManager userManager,
                                           PluginSettingsFactory pluginSettingsFactory,
                                           HttpContext httpContext,
                                           DelGroupsAnalytics delGroupsAnalytics
) {
        this.soyTemplateRenderer = soyTemplateRenderer;
        this.pageBuilderService = pageBuilderService;
        this.supportBarService = supportBarService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.httpContext = httpContext;
        this.delGroupsAnalytics = delGroupsAnalytics;
    }

    /**
     * Saves the submitted configuration, with no license check of its own, and then re-renders the
     * page through doGet.
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // Anonymous and non-admin users both get 404, the same answer as an unknown path.
        if (userManager.getRemoteUser() == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } else if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } else {
            final String sendStatistics = req.getParameter("sendStatistics");
            // An unchecked checkbox sends no parameter, so null is stored as "off". Any other
            // submitted value is stored unchanged.
            final String realSendStats = sendStatistics == null ? "off" : sendStatistics;
            pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.analytics", realSendStats);

            // The analytics event is posted only when statistics are switched off. The check
            // ignores case, so "OFF" also triggers it, and turning statistics on posts nothing.
            if (realSendStats.equalsIgnoreCase("off")) {
                Map<String, Object> eventDataMap = new WeakHashMap<>();
                Map<String, Object> configMap = new WeakHashMap<>();
                configMap.put("sendStatistics", false);
                eventDataMap.put("type", EventType.GENERAL_CONFIG.toString());
                eventDataMap.put("settings", configMap);
                delGroupsAnalytics.postEventInfo(EventType.GENERAL_CONFIG, eventDataMap);
            }


            // A missing selector parameter stores null under the key. doGet later passes that null
            // straight into the template context.
            final String excludeGroups = req.getParameter("excludeGroupsSelector");
            pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.excludeGroups", excludeGroups);

            final String whiteListGroups = req.getParameter("whiteListGroupsSelector");
            pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.whiteListGroups", whiteListGroups);


            final String whiteListOnOff = req.getParameter("whiteListOnOff");
            pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.whiteListOnOff", whiteListOnOff);

            final String whiteListedDomains = req.getParameter("whiteListedDomains");
            // Domains are kept only while the whitelist toggle is present and not "off". For
            // example, "on" with "a.com" stores "a.com", while a missing toggle or "OFF" stores an
            // empty string.
            pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.whiteListedDomains", whiteListOnOff != null && !whiteListOnOff.equalsIgnoreCase("off") ? whiteListedDomains : "");

            final String whitelistRadio = req.getParameter("whitelistRadio");
            pluginSettingsFactory.createGlobalSettings().put("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio", whitelistRadio);


            // doGet repeats the user checks and reads back the values just stored, so the response
            // shows the saved state.
            doGet(req, resp);
        }
    }


    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // Stays null when the license is usable, and a null value selects the configuration page
        // instead of the error page.
        String licenseMessage = null;
        if (userManager.getRemoteUser() == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        } else if (!userManager.isAdmin(userManager.getRemoteUserKey())) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // A license that is absent or not defined goes to the else branch, which sets the
        // no-license message.
        if ((pluginLicenseManager.getLicense() != null) && pluginLicenseManager.getLicense().isDefined()) {
            // A valid license leaves the message null. So does an invalid license that carries no
            // defined error, and in that case the configuration page still renders.
            if ((pluginLicenseManager.getLicense().get() != null) && !pluginLicenseManager.getLicense().get().isValid()
                            && (pluginLicenseManager.getLicense().get().getError().isDefined())) {

                // The error's name is compared with four known LicenseError constants, ignoring
                // case. Any other error shows its raw name as the message.
                if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.EXPIRED.toString()))
                    licenseMessage = "License has expired. Please visit the Atlassian Marketplace to renew";
                else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.TYPE_MISMATCH.toString()))
                    licenseMessage = "Add-on License Type does not match product license type";
                else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.USER_MISMATCH.toString()))
                    licenseMessage = "User count for add-on license does not match product license user count";
                else if (pluginLicenseManager.getLicense().get().getError().get().name().equalsIgnoreCase(LicenseError.VERSION_MISMATCH.toString()))
                    licenseMessage = "Version mismatch for license";
                else
                    licenseMessage = pluginLicenseManager.getLicense().get().getError().get().name();
            }
        } else {
            licenseMessage = "Delegated Group Management requires a license in order to function. No valid license was found.";
        }

        // Holds the template parameters, which are read by name in the Soy templates.
        Map<String, Object> context = new WeakHashMap<String, Object>();
        if (licenseMessage == null) {
            try {
                // The web resources must be required before rendering so that the page assembler
                // includes them in the output.
                pageBuilderService.assembler().resources()
                        .requireWebResource(pluginLicenseManager.getPluginKey() + ":atl.general");
                pageBuilderService.assembler().resources()
                        .requireWebResource(pluginLicenseManager.getPluginKey()
                                + ":delegated-group-admin-resources").requireContext("delegated-group-admin");
                context.put("supportBar", supportBarService.getHtml());
                String sendStatistics = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.analytics");
                // Unlike doPost, where a missing value means "off", a value that was never saved
                // here defaults to "on".
                context.put("sendStatistics", sendStatistics == null ? "on" : sendStatistics);
                context.put("contextPath", httpContext.getRequest().getContextPath());

                String excludeGroups = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.excludeGroups");
                // May be null if never saved or if the form omitted the selector.
                context.put("excludeGroups", excludeGroups);

                String whiteListGroups = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListGroups");
                context.put("whiteListGroups", whiteListGroups);

                String whiteListOnOff = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListOnOff");
                // Defaults to "off" when unset, which matches how doPost treats the domains.
                context.put("whiteListOnOff", whiteListOnOff == null ? "off" : whiteListOnOff);

                String whiteListedDomains = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whiteListedDomains");
                context.put("whiteListedDomains", whiteListedDomains == null ? "" : whiteListedDomains);

                // Read from the whitelistRadio key written by doPost, but given to the template as
                // "includeOrExclude". An empty string is used when the value is unset.
                String includeOrExclude = (String) pluginSettingsFactory.createGlobalSettings().get("norsabex.delegated.group.global.configuration.whitelist.whitelistRadio");
                context.put("includeOrExclude", includeOrExclude == null ? "" : includeOrExclude);

                res.setContentType("text/html");
                soyTemplateRenderer.render(res.getWriter(),
                        pluginLicenseManager.getPluginKey()
                                + ":delegated-group-admin-resources",
                        "norsabex.templates.delegatedgroups.general.configurations.renderConfig",
                        context);
            } catch (Exception e) {
                // Any failure while requiring resources, reading settings or rendering is wrapped,
                // so the container handles it as a servlet error.
                throw new ServletException(e);
            }
        } else {

            // The error page gets only the license message and uses the same resource module as
            // the configuration page.
            context.put("licenseMessage", licenseMessage);

            soyTemplateRenderer.render(res.getWriter(),
                    pluginLicenseManager.getPluginKey()
                            + ":delegated-group-admin-resources",
                    "norsabex.templates.delegatedgroups.errorPage", context);
        }
    }

}
