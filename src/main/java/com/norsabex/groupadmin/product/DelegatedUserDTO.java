package com.norsabex.groupadmin.product;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import java.util.List;

/**
 * The answer of the user search: the users that may be added to a group, and whether every user
 * found is already in it.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class DelegatedUserDTO
{
    private List<DelegatedUser> delegatedUsers;
    private boolean isUserExists;

    public void setDelegatedUsers(List<DelegatedUser> delegatedUsers)
    {
        this.delegatedUsers = delegatedUsers;
    }

    public void setIsUserExists(boolean isUserExists)
    {
        this.isUserExists = isUserExists;
    }
}
