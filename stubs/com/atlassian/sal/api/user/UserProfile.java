/* Stand-in for the host's user API: a user's key, username and profile picture. */
package com.atlassian.sal.api.user;

import java.net.URI;

public class UserProfile {
    private final UserKey userKey;
    private final String username;

    public UserProfile(UserKey userKey, String username) {
        this.userKey = userKey;
        this.username = username;
    }

    public UserKey getUserKey() {
        return userKey;
    }

    public String getUsername() {
        return username;
    }

    public URI getProfilePictureUri() {
        return URI.create("/avatars/" + username + ".png");
    }

    @Override
    public String toString() {
        return username;
    }
}
