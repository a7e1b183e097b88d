/*
 * Checks the product service on a host built afresh from directory.json before each test:
 * membership changes made by a group's owner, the user search, and the product type and avatar
 * lookup chosen from the plugin key. Users are passed in by key, as in the constants below, while
 * results are read back as usernames through the names helper.
 */
package com.norsabex.groupadmin.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.mail.MailSender;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationService;

import host.Host;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The service behind the REST calls, which the licence check keeps the tests from reaching. */
class ProductServiceImplTest {
    /**
     * Keys of fixture users; the member lists return them under usernames such as alice, carol and
     * erin.
     */
    private static final String ALICE = "JIRAUSER10001";
    private static final String BOB = "JIRAUSER10002";
    private static final String CAROL = "JIRAUSER10003";
    private static final String ERIN = "JIRAUSER10005";

    private Host host;
    private ProductService productService;

    @BeforeEach
    void start() throws Exception {
        host = new Host("directory.json");
        productService = host.get(ProductService.class);
    }

    private static List<String> names(List<DelegatedUser> users) {
        return users.stream().map(DelegatedUser::getName).collect(Collectors.toList());
    }

    /**
     * Usernames of a group's members in the order the service returns them, which the tests expect
     * sorted by name.
     */
    private List<String> members(String group) {
        return names(productService.getUsersInGroup(group));
    }

    @Test
    void anOwnerAddsAndRemovesMembers() {
        // The second argument is the acting owner and the third the user to add; Alice owns
        // developers, so erin joins the three existing members.
        productService.addUserToGroup("developers", ALICE, ERIN);
        assertEquals(List.of("alice", "carol", "dave", "erin"), members("developers"));

        // Alice removes carol, leaving three members, as getUsersCountInGroup reports.
        productService.removeUserFromGroup("developers", ALICE, CAROL);
        assertEquals(3, productService.getUsersCountInGroup("developers"));
        assertEquals(List.of("alice", "dave", "erin"), members("developers"));
    }

    @Test
    void membersAreChangedOnlyByOwnersAndOnlyForKnownUsers() {
        // Bob does not own developers, so the removal is refused with this message and carol
        // stays.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> productService.removeUserFromGroup("developers", BOB, CAROL));
        assertEquals("You do not manage the group developers", refused.getMessage());
        assertThrows(IllegalArgumentException.class, () -> productService.addUserToGroup("developers", BOB, ERIN));
        // Even the owner cannot add a key that matches no user; after all three refusals the
        // membership is unchanged.
        assertThrows(IllegalArgumentException.class, () -> productService.addUserToGroup("developers", ALICE, "nobody"));
        assertEquals(List.of("alice", "carol", "dave"), members("developers"));
    }

    @Test
    void theUserSearchMatchesAnyNameOrEmailIgnoringCaseUpToTheMaximum() {
        // The term matches only erin, whatever the case of its letters.
        assertEquals(List.of("erin"), names(productService.finderUsers("PARTNER.example", null)));
        // ldap matches carol alone, through one of her name or email fields.
        assertEquals(List.of("carol"), names(productService.finderUsers("ldap", null)));
        // example matches several users; the maximum of 2 keeps the first two by name, admin and
        // alice.
        assertEquals(List.of("admin", "alice"), names(productService.finderUsers("example", 2)));
    }

    @Test
    void theProductFollowsThePluginKey() {
        // The host's licence manager carries the Jira key, so the type is Jira and the avatar is
        // found by user key.
        assertEquals(Constants.JIRA, productService.getApplicationType());
        assertEquals("/avatars/alice.png", productService.getAvatarUrl(ALICE));

        // A second service built by hand with a licence manager for the Confluence key, sharing
        // the host's other services.
        ProductService confluence = new ProductServiceImpl(new PluginLicenseManager(Constants.CONFLUENCE_PLUGIN_KEY),
                host.get(UserManager.class), host.get(CrowdService.class), host.get(CrowdDirectoryService.class),
                host.get(DelegationService.class), host.get(MailSender.class));
        assertEquals(Constants.CONFLUENCE, confluence.getApplicationType());
        // Under Confluence the same avatar is found by the username alice instead of the key.
        assertEquals("/avatars/alice.png", confluence.getAvatarUrl("alice"));
    }
}
