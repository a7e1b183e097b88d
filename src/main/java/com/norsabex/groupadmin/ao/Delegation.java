package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;

/**
 * The legacy delegation table: one row for each owner user (user key) or owner group (group key)
 * of a group. Older rows hold the group in the group name column, newer ones in the group object
 * column.
 */
public interface Delegation extends Entity {
    String getGroupObj();
    void setGroupObj(String groupObj);

    String getGroupName();
    void setGroupName(String groupName);

    String getUserKey();
    void setUserKey(String userKey);

    String getGroupKey();
    void setGroupKey(String groupKey);
}
