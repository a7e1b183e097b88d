/*
 * Implements the product service over the host's embedded Crowd services and the SAL user manager.
 * Membership queries search the directory for users that are children of the named group. A change
 * of membership first checks delegation ownership through the delegation service, then resolves
 * the group and the user. If any of these steps fails, it throws IllegalArgumentException with a
 * readable message. Users that are found become DelegatedUser values carrying the user key, a
 * read-only flag for the directory and the active state.
 */
package com.norsabex.groupadmin.product;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.builder.QueryBuilder;
import com.atlassian.mail.MailSender;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.google.common.collect.Lists;
import com.norsabex.groupadmin.Constants;
import com.norsabex.groupadmin.ao.DelegationService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The product side over the host's user directory. Members are listed with their nested groups'
 * members, and only an owner of a delegated group changes its members.
 */
public class ProductServiceImpl implements ProductService
{
    private final PluginLicenseManager pluginLicenseManager;
    private final UserManager userManager;
    private final CrowdService crowdService;
    private final CrowdDirectoryService crowdDirectoryService;
    private final DelegationService delegationService;
    private final MailSender mailSender;

    public ProductServiceImpl(PluginLicenseManager pluginLicenseManager, UserManager userManager, CrowdService crowdService,
            CrowdDirectoryService crowdDirectoryService, DelegationService delegationService, MailSender mailSender)
    {
        this.pluginLicenseManager = pluginLicenseManager;
        this.userManager = userManager;
        this.crowdService = crowdService;
        this.crowdDirectoryService = crowdDirectoryService;
        this.delegationService = delegationService;
        this.mailSender = mailSender;
    }

    @Override
    public String getApplicationType()
    {
        // The plugin key decides the product. Only an exact match with the Confluence plugin key
        // gives CONFLUENCE; any other key, null included, gives JIRA.
        return Constants.CONFLUENCE_PLUGIN_KEY.equals(pluginLicenseManager.getPluginKey()) ? Constants.CONFLUENCE : Constants.JIRA;
    }

    @Override
    public int getUsersCountInGroup(String group)
    {
        // The count is the size of the full member list, so it costs as much as loading every
        // member of the group.
        return membersOf(group).size();
    }

    @Override
    public List<DelegatedUser> getUsersInGroup(String group)
    {
        // Each member becomes a DelegatedUser with member set to true. The result is an ArrayList,
        // so callers may remove entries from it.
        return membersOf(group).stream().map(user -> toDelegatedUser(user, true)).collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public String getAvatarUrl(String userKeyOrName)
    {
        if (userKeyOrName == null)
            return null;
        // The JIRA pages pass the user key, the other products the username.
        UserProfile profile = Constants.JIRA.equals(getApplicationType()) ? userManager.getUserProfile(new UserKey(userKeyOrName))
                : userManager.getUserProfile(userKeyOrName);
        // The result is null when no profile is found or the profile has no picture URI.
        return profile != null && profile.getProfilePictureUri() != null ? profile.getProfilePictureUri().toString() : null;
    }

    @Override
    public boolean isFromNestedGroup(String userKey, String group)
    {
        // A user counts as coming from a nested group when the user manager reports membership but
        // Crowd finds no direct membership. A null key, an unknown user or an unknown group all
        // give false.
        UserProfile profile = userKey == null ? null : userManager.getUserProfile(new UserKey(userKey));
        Group delegatedGroup = crowdService.getGroup(group);
        if (profile == null || delegatedGroup == null)
            return false;
        return userManager.isUserInGroup(profile.getUserKey(), group)
                && !crowdService.isUserDirectGroupMember(crowdService.getUser(profile.getUsername()), delegatedGroup);
    }

    @Override
    public void addUserToGroup(String group, String actingUserKey, String userKey)
    {
        // Ownership is checked before the user is resolved. A caller who does not own the group
        // gets the delegation message even when the target user does not exist.
        Group delegatedGroup = ownedGroup(group, actingUserKey);
        crowdService.addUserToGroup(user(userKey), delegatedGroup);
    }

    @Override
    public void removeUserFromGroup(String group, String actingUserKey, String userKey)
    {
        Group delegatedGroup = ownedGroup(group, actingUserKey);
        crowdService.removeUserFromGroup(user(userKey), delegatedGroup);
    }

    private Group ownedGroup(String group, String actingUserKey)
    {
        // The acting user's key decides ownership, so the endpoints' own checks are repeated here
        // for every change.
        if (!delegationService.hasGroupDelegation(group, actingUserKey, null))
            throw new IllegalArgumentException("You do not manage the group " + group);
        Group delegatedGroup = crowdService.getGroup(group);
        if (delegatedGroup == null)
            throw new IllegalArgumentException("There is no group " + group);
        return delegatedGroup;
    }

    private User user(String userKey)
    {
        // The lookup goes from user key to profile, then to username, then to the Crowd user. A
        // null key, an unknown key and a username that Crowd cannot find all end in the same
        // exception.
        UserProfile profile = userKey == null ? null : userManager.getUserProfile(new UserKey(userKey));
        User user = profile == null ? null : crowdService.getUser(profile.getUsername());
        if (user == null)
            throw new IllegalArgumentException("There is no user with the key " + userKey);
        return user;
    }

    @Override
    public List<DelegatedUser> finderUsers(String text, Integer maxResults)
    {
        // The text is lower-cased once and each field is lower-cased before the comparison, so a
        // search for SMI matches the display name Smith. A null text throws here.
        String searched = text.toLowerCase();
        // All directory users are loaded and then filtered in memory. The limit applies after the
        // filter, so a maxResults of 10 returns the first 10 matches in search order.
        return allUsers().stream()
                .filter(user -> user.getName().toLowerCase().contains(searched)
                        || user.getDisplayName().toLowerCase().contains(searched)
                        || user.getEmailAddress().toLowerCase().contains(searched))
                .limit(maxResults == null ? Long.MAX_VALUE : maxResults)
                .map(user -> toDelegatedUser(user, false))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public void sendEmail(String subject, String body)
    {
        // Walks every directory user and mails only those whose profile is an administrator, with
        // one separate send for each administrator.
        for (User user : allUsers())
        {
            UserProfile profile = userManager.getUserProfile(user.getName());
            if (profile != null && userManager.isAdmin(profile.getUserKey()))
                mailSender.send(user.getEmailAddress(), subject, body);
        }
    }

    private List<User> membersOf(String group)
    {
        // returningAtMost(-1) asks Crowd for every result instead of a first page.
        return Lists.newArrayList(crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user())
                .childrenOf(EntityDescriptor.group()).withName(group).returningAtMost(-1)));
    }

    private List<User> allUsers()
    {
        return Lists.newArrayList(crowdService.search(QueryBuilder.queryFor(User.class, EntityDescriptor.user()).returningAtMost(-1)));
    }

    private DelegatedUser toDelegatedUser(User user, boolean member)
    {
        UserProfile profile = userManager.getUserProfile(user.getName());
        // The user is marked read-only only when its directory is found and does not allow
        // UPDATE_USER. A directory that cannot be found counts as writable.
        Directory directory = crowdDirectoryService.findDirectoryById(user.getDirectoryId());
        // The user key is null when SAL has no profile for the Crowd username.
        DelegatedUser delegatedUser = new DelegatedUser(profile != null ? profile.getUserKey().getStringValue() : null,
                user.getDisplayName(), user.getName(), user.getEmailAddress(), member,
                directory != null && !directory.getAllowedOperations().contains(OperationType.UPDATE_USER));
        delegatedUser.setActive(user.isActive());
        return delegatedUser;
    }
}
