package com.norsabex.groupadmin.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * A user as the group pages show it. Every field reaches the JSON that the REST resource writes.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class DelegatedUser
{
    private final String userKey;
    private final String displayName;
    private final String name;
    private final String email;
    // True for a member of the group that is shown, false for a user found to be added.
    private final boolean member;
    // True when the user's directory does not allow updating users.
    private final boolean readOnly;
    private String userAvatar;
    private boolean fromNestedGroup;
    // Only the JIRA product tells direct members from members through a nested group.
    private boolean nestedGroupSupported;
    private boolean active;

    public DelegatedUser(String userKey, String displayName, String name, String email, boolean member, boolean readOnly)
    {
        this.userKey = userKey;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.member = member;
        this.readOnly = readOnly;
    }

    public DelegatedUser(String userKey, String displayName, String name, String email, boolean member, boolean readOnly,
            String userAvatar, boolean fromNestedGroup, boolean nestedGroupSupported)
    {
        this(userKey, displayName, name, email, member, readOnly);
        this.userAvatar = userAvatar;
        this.fromNestedGroup = fromNestedGroup;
        this.nestedGroupSupported = nestedGroupSupported;
    }

    public String getName()
    {
        return name;
    }

    public String getEmail()
    {
        return email;
    }

    public String getUserKey()
    {
        return userKey;
    }

    public void setUserAvatar(String userAvatar)
    {
        this.userAvatar = userAvatar;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }
}
