package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;

/**
 * A group whose members all own a delegated group.
 */
public interface GroupOwner extends Entity {
    String getOwnerName();
    void setOwnerName(String ownerName);

    String getLowerOwnerName();
    void setLowerOwnerName(String lowerOwnerName);

    DelegationGroup getDelegationGroup();
    void setDelegationGroup(DelegationGroup delegationGroup);
}
