/* Stand-in for the host's user API: a user of the user directory. */
package com.atlassian.crowd.embedded.api;

import java.security.Principal;

/**
 * A class here, whereas the real User is an interface with these getters.
 */
public class User implements Principal {
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;
    private final long directoryId;

    public User(String name, String displayName, String emailAddress, boolean active, long directoryId) {
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
        this.directoryId = directoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }

    public long getDirectoryId() {
        return directoryId;
    }
}
