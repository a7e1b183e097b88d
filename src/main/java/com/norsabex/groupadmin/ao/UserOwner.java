package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;

/**
 * A user, by user key, who owns a delegated group.
 */
public interface UserOwner extends Entity {
    String getOwnerKey();
    void setOwnerKey(String ownerKey);

    DelegationGroup getDelegationGroup();
    void setDelegationGroup(DelegationGroup delegationGroup);
}
