/*
 * Starts a fresh host on a free port before each test, stops it afterwards, and drives the
 * delegation REST resource over HTTP as anonymous, ordinary and administrator callers. Without a
 * licence, my-groups and getAll still answer 204 with no body, while delegated-groups for a named
 * user is refused with 403 and the text Invalid license. The preferred view, favourite and
 * whitelist calls are checked by reading the stored state back from the host's DelegationService
 * and plugin settings.
 */
package com.norsabex.groupadmin.rest;

import static host.TestSupport.get;
import static host.TestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.norsabex.groupadmin.ao.DelegationService;

import host.HostLauncher;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DelegationEndPointsTest {
    private static final String DELEGATION = "/rest/delegated-groups/1.0/delegation";
    /**
     * User key of the login alice; views and favourites are read back under this key, not under
     * the login name.
     */
    private static final String ALICE = "JIRAUSER10001";

    private HostLauncher launcher;

    @BeforeEach
    void start() throws Exception {
        // Port 0 asks for any free port, and the requests then address launcher.port.
        launcher = new HostLauncher(0);
    }

    @AfterEach
    void stop() {
        // Each test builds its own launcher, so stored views, favourites and settings do not carry
        // over from one test to the next.
        launcher.stop();
    }

    /**
     * Posts a JSON body to a path under the delegation resource as the given user; a null user
     * posts anonymously.
     */
    private HttpResponse<String> post(String path, String user, String json) throws Exception {
        return request(launcher, "POST", DELEGATION + path, user, "application/json", json);
    }

    @Test
    void callsBehindTheLicenceCheckAnswerAsTheCodeSaysWithoutALicence() throws Exception {
        // Anonymous callers get 403, while the logged-in alice and admin get 204 with no content.
        assertEquals(403, get(launcher, DELEGATION + "/my-groups", null).statusCode());
        assertEquals(204, get(launcher, DELEGATION + "/my-groups", "alice").statusCode());
        assertEquals(204, get(launcher, DELEGATION + "/getAll", "admin").statusCode());
        HttpResponse<String> delegatedGroups = get(launcher, DELEGATION + "/users/alice/delegated-groups", "admin");
        assertEquals(403, delegatedGroups.statusCode());
        // The body gives the licence refusal as its reason.
        assertEquals("Invalid license", delegatedGroups.body());
    }

    @Test
    void setAsPreferredViewStoresTheCallersView() throws Exception {
        assertEquals(403, post("/setAsPreferredView", null, "{\"setView\":\"recent\"}").statusCode());
        assertEquals(200, post("/setAsPreferredView", "alice", "{\"setView\":\"recent\"}").statusCode());
        // Posting as alice stores the view under her key JIRAUSER10001, so the resource maps the
        // login name to the key.
        assertEquals("recent", launcher.host.get(DelegationService.class).getPreferredViewForUser(ALICE));
    }

    @Test
    void setOrUnsetFavoriteGroupMarksAndUnmarksTheGroupForTheCaller() throws Exception {
        DelegationService delegationService = launcher.host.get(DelegationService.class);
        assertEquals(200, post("/setOrUnsetFavoriteGroup", "alice", "{\"group\":\"developers\",\"setOrUnset\":\"set\"}").statusCode());
        // The caller appears once in the group's favourite users, by key.
        assertEquals(List.of(ALICE), delegationService.getFavoriteGroupUsers("developers"));

        post("/setOrUnsetFavoriteGroup", "alice", "{\"group\":\"developers\",\"setOrUnset\":\"unset\"}");
        // Unsetting leaves an empty list rather than null.
        assertEquals(List.of(), delegationService.getFavoriteGroupUsers("developers"));
    }

    @Test
    void configuredWhitelistGroupsListsTheStoredGroupsTrimmed() throws Exception {
        // With no whitelist stored, the call answers 204 without a body.
        assertEquals(204, get(launcher, DELEGATION + "/configured-whitelist-groups", "alice").statusCode());

        // Stored as one comma-separated string under the key the resource reads; the space after
        // the comma must not reach the answer.
        launcher.host.get(PluginSettingsFactory.class).createGlobalSettings()
                .put("norsabex.delegated.group.global.configuration.whiteListGroups", "developers, testers");
        // Each group becomes an id/text pair holding the same name, in stored order.
        assertEquals("[{\"id\":\"developers\",\"text\":\"developers\"},{\"id\":\"testers\",\"text\":\"testers\"}]",
                get(launcher, DELEGATION + "/configured-whitelist-groups", "alice").body());
    }
}
