/*
 * Stand-in for the host's user search API: a search for users, all of them or the members of
 * one group, from a start index, at most a number of them (-1: no limit).
 */
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.EntityDescriptor;

public class Query<T> {
    EntityDescriptor parentEntity;
    String parentName;
    int startIndex;
    int maxResults = -1;

    public Query<T> childrenOf(EntityDescriptor parentEntity) {
        this.parentEntity = parentEntity;
        return this;
    }

    public Query<T> withName(String name) {
        this.parentName = name;
        return this;
    }

    public Query<T> startingAt(int startIndex) {
        this.startIndex = startIndex;
        return this;
    }

    public Query<T> returningAtMost(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }
}
