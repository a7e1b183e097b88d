package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;
import net.java.ao.OneToMany;

/**
 * A group whose members its owners manage. The lower-case name is what the filtered admin
 * listing matches against.
 */
public interface DelegationGroup extends Entity {
    String getGroupName();
    void setGroupName(String groupName);

    String getLowerGroupName();
    void setLowerGroupName(String lowerGroupName);

    @OneToMany
    UserOwner[] getUserOwners();

    @OneToMany
    GroupOwner[] getGroupOwners();

    @OneToMany
    FavoriteUserOwner[] getFavoriteUserOwners();
}
