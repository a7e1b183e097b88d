/* Stand-in for the host's user API: a directory of users and what it allows. */
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public class Directory {
    private final Set<OperationType> allowedOperations;

    public Directory(Set<OperationType> allowedOperations) {
        this.allowedOperations = allowedOperations;
    }

    public Set<OperationType> getAllowedOperations() {
        return allowedOperations;
    }
}
