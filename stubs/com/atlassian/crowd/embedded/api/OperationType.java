/* Stand-in for the host's user API: what a directory allows. */
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    UPDATE_USER
}
