/*
 * Exercises the delegation service on a host loaded from the directory.json fixture, where
 * developers and testers are delegated, alice has both, and the group team-leads owns testers. A
 * new host is built before every test, so the counts each test checks, such as 32 groups after
 * adding 30, rest on the fixture's two delegated groups. The tests cover adding and removing
 * owners and favourites, the active user's delegate status, paging and filtering of the admin
 * listing, owner statistics, the legacy Delegation table, per-user view preferences and looking up
 * several groups at once.
 */
package com.norsabex.groupadmin.ao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.user.UserManager;

import host.Host;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The service behind the REST calls, which the licence check keeps the tests from reaching. */
class DelegationServiceImplTest {
    /**
     * User keys of fixture users; the product tests read the same keys back as the usernames alice
     * and erin.
     */
    private static final String ALICE = "JIRAUSER10001";
    private static final String BOB = "JIRAUSER10002";
    private static final String ERIN = "JIRAUSER10005";

    private Host host;
    private DelegationService delegationService;

    @BeforeEach
    void start() throws Exception {
        // Built fresh for every test, so each test starts from the state loaded from the fixture
        // rather than from what an earlier test changed.
        host = new Host("directory.json");
        delegationService = host.get(DelegationService.class);
    }

    /**
     * Keeps a null entry as null instead of failing, so the lookup test can check that an unknown
     * group leaves a gap in its position.
     */
    private static List<String> names(List<DelegationGroup> groups) {
        return groups.stream().map(group -> group == null ? null : group.getGroupName()).collect(Collectors.toList());
    }

    @Test
    void ownersAreAddedAndRemovedForUsersAndGroups() {
        delegationService.addUserOwner("developers", ERIN);
        delegationService.addUserOwner("developers", ERIN);
        delegationService.addGroupOwner("developers", "backend");
        DelegationGroup developers = delegationService.getDelegatedGroup("developers")[0];
        assertEquals(2, developers.getUserOwners().length);
        assertEquals("backend", developers.getGroupOwners()[0].getOwnerName());
        // With the user argument null and an owner group named, the check asks only whether that
        // group owns developers.
        assertTrue(delegationService.hasGroupDelegation("developers", null, "backend"));

        delegationService.removeUserOwner("developers", ERIN);
        delegationService.removeGroupOwner("developers", "backend");
        assertFalse(delegationService.hasGroupDelegation("developers", ERIN, null));
        assertFalse(delegationService.hasGroupDelegation("developers", null, "backend"));

        // The favourite added here does not keep developers in Alice's list once its delegation is
        // removed, so only testers remains.
        delegationService.addFavoriteUserGroup("developers", ALICE);
        delegationService.removeGroupDelegation("developers");
        assertEquals(0, delegationService.getDelegatedGroup("developers").length);
        assertEquals(List.of("testers"), delegationService.getGroupDelegation(ALICE));
    }

    @Test
    void membersOfAnOwnerGroupOwnItsDelegatedGroups() {
        // Bob owns testers only through his membership of team-leads; naming both Bob and
        // team-leads in one call is expected to answer false.
        assertTrue(delegationService.hasGroupDelegation("testers", BOB, null));
        assertFalse(delegationService.hasGroupDelegation("developers", BOB, null));
        assertFalse(delegationService.hasGroupDelegation("testers", BOB, "team-leads"));
        assertEquals(List.of("testers"), delegationService.getGroupDelegation(BOB));
        // Alice's delegations come back sorted by group name.
        assertEquals(List.of("developers", "testers"), delegationService.getGroupDelegation(ALICE));

        UserManager userManager = host.get(UserManager.class);
        userManager.setRemoteUsername("bob");
        // The answer is for the user set through setRemoteUsername; bob counts as a delegate
        // through team-leads.
        assertTrue(delegationService.isActiveUserDelegate());
        // A change of ownership clears the cached answer.
        delegationService.removeGroupOwner("testers", "team-leads");
        assertFalse(delegationService.isActiveUserDelegate());
        // With no remote user the answer is false.
        userManager.setRemoteUsername(null);
        assertFalse(delegationService.isActiveUserDelegate());
    }

    @Test
    void groupsGoneFromTheDirectoryAreLeftOutAndExistenceIgnoresCase() {
        // vanished is not in the directory: its delegation and Alice's ownership are stored, yet
        // it is left out of Alice's list.
        delegationService.addGroupDelegation("vanished");
        delegationService.addUserOwner("vanished", ALICE);
        assertEquals(List.of("developers", "testers"), delegationService.getGroupDelegation(ALICE));

        // Case is ignored but the whole name must match, so the prefix develop is not a group.
        assertTrue(delegationService.doesGroupExist("DEVELOPERS"));
        assertFalse(delegationService.doesGroupExist("develop"));
    }

    @Test
    void theAdminListingIsPagedFilteredAndCounted() {
        // One comma-separated string of team00 to team29 adds 30 groups, making 32 with the
        // fixture's two.
        delegationService.addGroupDelegation(IntStream.range(0, 30).mapToObj(i -> String.format("team%02d", i)).collect(Collectors.joining(",")));
        assertEquals(32, delegationService.getDelegationGroupCount());
        // Names sort with developers first, team00 to team29 next and testers last.
        assertEquals("developers", delegationService.getAllDelegatedGroupNames().get(0));
        // Page 2 holds the last seven of the 32 sorted names, from team24 on, which fits pages of
        // 25 numbered from 1.
        assertEquals(List.of("team24", "team25", "team26", "team27", "team28", "team29", "testers"),
                names(delegationService.getPaginatedDelegatedGroups(2)));
        // The filter ignores case: TEAM1 matches team10 to team19, ten names, and not team01.
        assertEquals(10, delegationService.getFilteredDelegatedGroupsSize("TEAM1"));
        // Team matches all 30 teams; after a first page of 25, page 2 leaves team25 to team29.
        assertEquals(List.of("team25", "team26", "team27", "team28", "team29"),
                names(delegationService.getPaginatedFilteredDelegatedGroups("Team", 2)));
    }

    @Test
    void theStatisticsCountOwnersAndGroupsWithoutOwners() {
        // In the fixture no group has more than one user owner or more than one owner group, and
        // every group has some owner.
        assertEquals(1, delegationService.getMaxOwnerUsers());
        assertEquals(1, delegationService.getMaxOwnerGroups());
        assertEquals(0, delegationService.getNoOfZeroOwnerGroups());
        // backend is delegated with no owners, so it becomes the one group without owners and the
        // third delegated group.
        delegationService.addGroupDelegation("backend");
        assertEquals(1, delegationService.getNoOfZeroOwnerGroups());
        assertEquals(3, delegationService.getAllDelegatedGroupObjs().size());
    }

    @Test
    void theLegacyTableKeepsOwnersAndDropsRowsOfGroupsThatAreGone() {
        // The Old methods write the legacy Delegation table: the comma list gives developers and
        // backend ERIN as owner, and the group-owner calls name testers and vanished.
        delegationService.addGroupDelegationOld("developers,backend", ERIN);
        delegationService.addGroupOwnerDelegationOld("testers", "team-leads");
        delegationService.addGroupOwnerDelegationOld("vanished", "team-leads");
        // The owner lists come from the legacy rows: ERIN alone, and team-leads once even though
        // it was given two groups.
        assertEquals(List.of(ERIN), delegationService.getAllOwnerUsers());
        assertEquals(List.of("team-leads"), delegationService.getAllOwnerGroups());

        // The listing is sorted by group and leaves out vanished, and the table itself then holds
        // three rows, so no row for vanished remains.
        List<String> listed = delegationService.getAllDelegatedGroups().stream().map(Delegation::getGroupObj).collect(Collectors.toList());
        assertEquals(List.of("backend", "developers", "testers"), listed);
        assertEquals(3, host.get(ActiveObjects.class).find(Delegation.class).length);

        delegationService.removeGroupDelegationOld("backend");
        // Removing backend by group alone and testers by group with its owner group delete two
        // rows, leaving only developers with ERIN.
        delegationService.removeGroupDelegationOld("testers", null, "team-leads");
        assertEquals(1, host.get(ActiveObjects.class).find(Delegation.class).length);
    }

    @Test
    void favouritesArePerUserAndOnlyOwnersRemoveThem() {
        // Alice's second add is ignored, so two favourites remain, one for Alice and one for Erin.
        delegationService.addFavoriteUserGroup("testers", ALICE);
        delegationService.addFavoriteUserGroup("testers", ALICE);
        delegationService.addFavoriteUserGroup("testers", ERIN);
        assertEquals(2, delegationService.getFavoriteGroupUsers("testers").size());

        // Erin does not own testers, so her call removes nothing; Alice owns it, so her call
        // removes her own favourite and Erin's stays.
        delegationService.removeFavoriteUserGroup("testers", ERIN);
        delegationService.removeFavoriteUserGroup("testers", ALICE);
        assertEquals(List.of(ERIN), delegationService.getFavoriteGroupUsers("testers"));
    }

    @Test
    void thePreferredViewIsDefaultUntilTheUserChoosesOne() {
        // A user with no stored choice gets default, a later choice replaces an earlier one, and
        // Alice's choice leaves Bob on default.
        assertEquals("default", delegationService.getPreferredViewForUser(ALICE));
        delegationService.setAsPreferredViewForUser("favorite", ALICE);
        delegationService.setAsPreferredViewForUser("recent", ALICE);
        assertEquals("recent", delegationService.getPreferredViewForUser(ALICE));
        assertEquals("default", delegationService.getPreferredViewForUser(BOB));
    }

    @Test
    void recentGroupsComeWithTheirRowsAndNoneForAnUnknownGroup() {
        // Results keep the order of the names asked for, with null for a name that has no
        // delegation.
        List<DelegationGroup> groups = delegationService.getDelegationGroupObjs(List.of("testers", "unknown", "developers"));
        assertEquals(Arrays.asList("testers", null, "developers"), names(groups));
        // The testers row is expected to have a higher ID than the developers row.
        assertTrue(groups.get(0).getID() > groups.get(2).getID());
    }
}
