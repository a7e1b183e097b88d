package com.norsabex.groupadmin.ao;

import net.java.ao.Entity;

/**
 * The view of the groups page that a user prefers: default, favorite or recent.
 */
public interface ViewPreference extends Entity {
    String getUserKey();
    void setUserKey(String userKey);

    String getViewName();
    void setViewName(String viewName);
}
