/*
 * Builds a fresh Host from the directory.json user data before each test and takes the service
 * from it, so tests can add groups, owners and favourites through DelegationService and then read
 * the service's maps and lists. Jackson turns the returned beans into plain maps, so whole page
 * entities and group infos can be compared with Map.of. The tests cover the pager window
 * arithmetic, paged and filtered group lists, member searches and pages, and the CSV export of
 * cached members.
 */
package com.norsabex.groupadmin.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.atlassian.crowd.embedded.api.User;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsabex.groupadmin.ao.DelegationService;
import com.norsabex.groupadmin.product.DelegatedUser;

import host.Host;
import host.UserDirectory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The service behind the REST calls, which the licence check keeps the tests from reaching. */
class DelegatedGroupCommonServiceImplTest {
    private static final String ALICE = "JIRAUSER10001";
    private static final String BOB = "JIRAUSER10002";

    private Host host;
    private DelegatedGroupCommonService service;

    @BeforeEach
    void start() throws Exception {
        // Groups put into host.userDirectory stay with this Host only.
        host = new Host("directory.json");
        service = host.get(DelegatedGroupCommonService.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> json(Object value) {
        // Jackson maps a bean's properties to map entries and int properties to Integer, so the
        // maps compare by value against Map.of with int literals.
        return new ObjectMapper().convertValue(value, Map.class);
    }

    private static List<String> names(List<DelegatedUser> users) {
        // Login names in the order the service returned them.
        return users.stream().map(DelegatedUser::getName).collect(Collectors.toList());
    }

    @Test
    void thePagePositionRunsFromTheLeftEdgeToTheRightEdgeOfFivePages() {
        // With the first and last arguments held at 3 and 7, the result rises by one for each step
        // of the second, from -2 at 3 to 2 at 7: the five places of a five-page window.
        assertEquals(-2, service.getPagePosition(3, 3, 7));
        assertEquals(-1, service.getPagePosition(3, 4, 7));
        assertEquals(0, service.getPagePosition(3, 5, 7));
        assertEquals(1, service.getPagePosition(3, 6, 7));
        assertEquals(2, service.getPagePosition(3, 7, 7));
    }

    @Test
    void thePagerWindowMovesTheChosenPageTowardsTheMiddle() {
        // 45 items at 20 a page make 3 pages, so the window ends at page 3 instead of reaching
        // five pages.
        assertEquals(Map.of("totalSize", 45, "page", 1, "startPage", 1, "endPage", 3), json(service.positionThePager(1, 1, -1, 45, 20)));
        // In these calls the window starts two before the second argument, which puts that page in
        // the middle of five: 6 gives 4, 7 gives 5 and 4 gives 2.
        assertEquals(4, json(service.positionThePager(3, 6, 7, 200, 20)).get("startPage"));
        assertEquals(5, json(service.positionThePager(3, 7, 7, 200, 20)).get("startPage"));
        assertEquals(2, json(service.positionThePager(4, 4, 8, 200, 20)).get("startPage"));
        // It never starts before page 1 nor moves on the last page.
        assertEquals(1, json(service.positionThePager(1, 2, 5, 200, 20)).get("startPage"));
        // 200 and 20 give ten pages, so page 10 is the last; the window keeps the last five pages,
        // 6 to 10, rather than starting at 8.
        assertEquals(6, json(service.positionThePager(6, 10, 10, 200, 20)).get("startPage"));
    }

    @Test
    void aPagePastTheLastGivesTheLastPageAndTheWindowShrinksToThePages() {
        DelegationService delegationService = host.get(DelegationService.class);
        for (int i = 0; i < 43; i++) {
            // Two digits keep the names in numeric order when they are sorted as text.
            String group = String.format("g%02d", i);
            // Each group must exist in the directory, here with no members, as well as being
            // delegated and owned by alice.
            host.userDirectory.groups.put(group, new UserDirectory.Members());
            delegationService.addGroupDelegation(group);
            delegationService.addUserOwner(group, ALICE);
        }
        Map<String, Object> lastPage = service.getPaginatedGroups(ALICE, "undefined", true, 1, 5, 5);
        // Sorted, the 45 groups run developers, g00 to g42, testers; 20 to a page puts developers
        // and g00 to g18 on page 1 and g19 to g38 on page 2, leaving these five on page 3, which
        // answers the request for page 5.
        assertEquals(List.of("g39", "g40", "g41", "g42", "testers"), lastPage.get("delegatedGroups"));
        // The window covers just the 3 pages that exist.
        assertEquals(Map.of("totalSize", 45, "page", 3, "startPage", 1, "endPage", 3), json(lastPage.get("pageEntity")));

        // Changing the last argument from 5 to 1 still gives a window ending at page 3.
        assertEquals(3, json(service.getPaginatedGroups(ALICE, null, true, 1, 5, 1).get("pageEntity")).get("endPage"));
    }

    @Test
    void theGroupsOfAUserComeWithMemberCountsAndFavourites() {
        // my-groups for the caller, users/{username}/delegated-groups for the user an administrator names
        host.get(DelegationService.class).addFavoriteUserGroup("developers", ALICE);
        // No filter and no paging arguments give every group alice owns.
        Map<String, Object> groups = service.getPaginatedGroups(ALICE, null, false, null, null, null);
        assertEquals(List.of("developers", "testers"), groups.get("delegatedGroups"));
        Map<String, Object> developers = json(((Map<?, ?>) groups.get("groupsInfo")).get("developers"));
        // userCount 3 counts alice, carol and dave, including dave, who is marked as coming from a
        // nested group on the member page.
        assertEquals(Map.of("groupName", "developers", "userCount", 3, "isFavorite", true, "appName", "jira", "isNew", false), developers);
        // A user with no stored view gets default.
        assertEquals("default", groups.get("viewPreference"));

        // bob owns only testers.
        assertEquals(List.of("testers"), service.getPaginatedGroups(BOB, null, false, null, null, null).get("delegatedGroups"));
    }

    @Test
    void theGroupFilterIsCaseSensitiveAndUndefinedMeansNone() {
        // The literal text undefined works the same as no filter.
        assertEquals(List.of("developers", "testers"), service.getPaginatedGroups(ALICE, "undefined", false, null, null, null).get("delegatedGroups"));
        // Matching is by substring and respects case: test finds testers, TEST finds nothing.
        assertEquals(List.of("testers"), service.getPaginatedGroups(ALICE, "test", false, null, null, null).get("delegatedGroups"));
        assertEquals(List.of(), service.getPaginatedGroups(ALICE, "TEST", false, null, null, null).get("delegatedGroups"));
    }

    @Test
    void theMemberSearchMatchesNameDisplayNameOrEmailIgnoringCase() {
        // BACKEND matches the display name Dave Backend without regard to case.
        assertEquals(List.of("dave"), names(service.filterUsersInGroup("developers", "BACKEND")));
        assertEquals(List.of("carol"), names(service.filterUsersInGroup("developers", "Carol@")));
        // All three members have example.com email addresses; results come sorted by name.
        assertEquals(List.of("alice", "carol", "dave"), names(service.filterUsersInGroup("developers", "example.com")));
    }

    @Test
    void aMemberPageShowsNestedAndReadOnlyMembers() {
        List<DelegatedUser> members = service.getUsersInGroup("developers", 1);
        assertEquals(List.of("alice", "carol", "dave"), names(members));
        Map<String, Object> alice = json(members.get(0));
        // Each member carries the user key and avatar path as well as the login name.
        assertEquals(ALICE, alice.get("userKey"));
        assertEquals("/avatars/alice.png", alice.get("userAvatar"));
        assertEquals(false, alice.get("fromNestedGroup"));
        // carol is marked read-only and dave as coming from a nested group.
        assertEquals(true, json(members.get(1)).get("readOnly"));
        assertEquals(true, json(members.get(2)).get("fromNestedGroup"));
        // All three members fit on page 1, so page 2 is empty rather than an error.
        assertEquals(List.of(), service.getUsersInGroup("developers", 2));
    }

    @Test
    void allMembersOfAGroupUpToTheCount() {
        // The group name is trimmed, and the count 2 keeps only the first two members by name.
        assertEquals(List.of("alice", "carol"), names(service.getAllUsersInGroup(" developers ", 2)));
        // A blank group name gives an empty list.
        assertEquals(List.of(), service.getAllUsersInGroup(" ", 2));
    }

    @Test
    void theCsvExportHasAHeaderAndARowForEachCachedMember() throws Exception {
        // The user cache maps a group name to its members' User objects.
        List<User> users = service.getUserCache().get("developers");
        ByteArrayOutputStream csv = new ByteArrayOutputStream();
        try (OutputStreamWriter writer = new OutputStreamWriter(csv, StandardCharsets.UTF_8)) {
            // exportCSV returns the writer, which must be flushed before the bytes are read.
            service.exportCSV(writer, users).flush();
        }
        // A header row, then one row per member of login, display name and email, each ended by a
        // newline.
        assertEquals("Username,Name,Email\nalice,Alice Owner,alice@example.com\ncarol,Carol Ldap,carol@example.com\n"
                + "dave,Dave Backend,dave@example.com\n", csv.toString(StandardCharsets.UTF_8));
    }
}
