package com.norsabex.groupadmin.product;

import java.util.List;

/**
 * What the plug-in needs from the host product: its type, group members, avatars, changes of
 * membership, the user search and mail to the administrators.
 */
public interface ProductService
{
    /**
     * Constants.CONFLUENCE when the plug-in runs under its Confluence key, else Constants.JIRA.
     */
    String getApplicationType();

    /**
     * Members of the group, members of its nested groups included.
     */
    int getUsersCountInGroup(String group);
    List<DelegatedUser> getUsersInGroup(String group);

    String getAvatarUrl(String userKeyOrName);
    boolean isFromNestedGroup(String userKey, String group);

    /**
     * Only an owner of the group may change its members: for anyone else, and for an unknown user
     * or group, these throw with a message for the caller.
     */
    void addUserToGroup(String group, String actingUserKey, String userKey);
    void removeUserFromGroup(String group, String actingUserKey, String userKey);

    /**
     * Users whose username, display name or e-mail holds the text, ignoring case; a null maximum
     * means no limit.
     */
    List<DelegatedUser> finderUsers(String text, Integer maxResults);

    /**
     * Mails the administrators.
     */
    void sendEmail(String subject, String body);
}
