/*
 * Stand-in for the host's transaction API: runs the callback and returns its result. The
 * in-memory database commits each statement as it runs.
 */
package com.atlassian.sal.api.transaction;

public class TransactionTemplate {
    public <T> T execute(TransactionCallback<T> callback) {
        return callback.doInTransaction();
    }
}
