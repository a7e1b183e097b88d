package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;

/**
 * A user, by user key, who marked a delegated group as a favourite.
 */
public interface FavoriteUserOwner extends Entity {
    String getOwnerKey();
    void setOwnerKey(String ownerKey);

    DelegationGroup getDelegationGroup();
    void setDelegationGroup(DelegationGroup delegationGroup);
}
