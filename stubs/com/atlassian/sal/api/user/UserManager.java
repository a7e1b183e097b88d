/*
 * Stand-in for the host's user API over the user directory data file. The remote user is the one
 * that the host launcher authenticated for the request being served on this thread.
 */
package com.atlassian.sal.api.user;

import host.UserDirectory;

import java.util.stream.Collectors;

public class UserManager {
    private final UserDirectory userDirectory;
    private final ThreadLocal<String> remoteUsername = new ThreadLocal<>();

    public UserManager(UserDirectory userDirectory) {
        this.userDirectory = userDirectory;
    }

    /** The host's side: null for an anonymous request. */
    public void setRemoteUsername(String username) {
        remoteUsername.set(username);
    }

    public UserProfile getRemoteUser() {
        return getUserProfile(remoteUsername.get());
    }

    public UserKey getRemoteUserKey() {
        UserProfile remoteUser = getRemoteUser();
        return remoteUser == null ? null : remoteUser.getUserKey();
    }

    public UserProfile getUserProfile(String username) {
        return profile(userDirectory.account(username));
    }

    public UserProfile getUserProfile(UserKey userKey) {
        return profile(userDirectory.accountByKey(userKey.getStringValue()));
    }

    public boolean isAdmin(UserKey userKey) {
        UserDirectory.Account account = userDirectory.accountByKey(userKey.getStringValue());
        return account != null && userDirectory.administrators.contains(account.name);
    }

    /** Membership through a member group counts too. */
    public boolean isUserInGroup(UserKey userKey, String group) {
        UserDirectory.Account account = userDirectory.accountByKey(userKey.getStringValue());
        return account != null && userDirectory.isMember(account.name, group);
    }

    /** Group names that start with the prefix, ignoring case, in name order. */
    public Iterable<String> findGroupNamesByPrefix(String prefix, int startIndex, int maxResults) {
        return userDirectory.groups.keySet().stream()
                .filter(group -> group.toLowerCase().startsWith(prefix.toLowerCase()))
                .skip(startIndex).limit(maxResults).collect(Collectors.toList());
    }

    private static UserProfile profile(UserDirectory.Account account) {
        return account == null ? null : new UserProfile(new UserKey(account.key), account.name);
    }
}
