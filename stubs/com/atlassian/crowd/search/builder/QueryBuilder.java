/* Stand-in for the host's user search API: starts a user search. */
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.Query;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.EntityDescriptor;

public class QueryBuilder {
    public static Query<User> queryFor(Class<User> returnType, EntityDescriptor entity) {
        return new Query<>();
    }
}
