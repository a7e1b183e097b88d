/*
 * Stand-in for the host's user API over the user directory data file: user searches (a group's
 * members include its member groups' members), lookups and changes of membership.
 */
package com.atlassian.crowd.embedded.api;

import host.UserDirectory;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class CrowdService {
    private final UserDirectory userDirectory;

    public CrowdService(UserDirectory userDirectory) {
        this.userDirectory = userDirectory;
    }

    public Iterable<User> search(Query<User> query) {
        return userDirectory.users.stream()
                .filter(account -> query.parentEntity == null || userDirectory.isMember(account.name, query.parentName))
                .sorted(Comparator.comparing(account -> account.name))
                .skip(query.startIndex).limit(query.maxResults < 0 ? Long.MAX_VALUE : query.maxResults)
                .map(CrowdService::user).collect(Collectors.toList());
    }

    public User getUser(String name) {
        UserDirectory.Account account = userDirectory.account(name);
        return account == null ? null : user(account);
    }

    public Group getGroup(String name) {
        return userDirectory.groups.containsKey(name) ? new Group(name) : null;
    }

    public boolean isUserDirectGroupMember(User user, Group group) {
        return userDirectory.groups.get(group.getName()).users.contains(user.getName());
    }

    /**
     * The name is added whatever the user's directory allows; the real service refuses changes to
     * a read-only directory with an exception.
     */
    public void addUserToGroup(User user, Group group) {
        List<String> members = userDirectory.groups.get(group.getName()).users;
        if (!members.contains(user.getName())) {
            members.add(user.getName());
        }
    }

    public void removeUserFromGroup(User user, Group group) {
        userDirectory.groups.get(group.getName()).users.remove(user.getName());
    }

    private static User user(UserDirectory.Account account) {
        return new User(account.name, account.displayName, account.email, account.active, account.directoryId);
    }
}
