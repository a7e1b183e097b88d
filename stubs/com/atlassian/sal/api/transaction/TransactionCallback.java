/* Stand-in for the host's transaction API: the work that TransactionTemplate runs. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
