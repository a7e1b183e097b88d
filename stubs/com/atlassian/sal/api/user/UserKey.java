/* Stand-in for the host's user API: the key that stays with a user when the username changes. */
package com.atlassian.sal.api.user;

public class UserKey {
    private final String value;

    public UserKey(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
