/*
 * Carries one managed group's name, member count, favorite flag and product name as a JSON row.
 * Jackson reads the private fields directly because field visibility is ANY and there are no
 * getters, so callers fill the row only through the setters.
 */
package com.norsabex.groupadmin.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

/**
 * One group in the lists of the groups that a user manages.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public class MyGroupEntity {
    private String groupName;
    private int userCount;
    /**
     * Jackson takes the JSON key from the field name here, so this flag is sent as isFavorite.
     */
    private boolean isFavorite;
    private String appName;
    private boolean isNew;

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
