/* Stand-in for the host's Active Objects service: hands each call on to the real net.java.ao ORM. */
package com.atlassian.activeobjects.external;

import java.sql.SQLException;

import net.java.ao.EntityManager;
import net.java.ao.Query;
import net.java.ao.RawEntity;

public class ActiveObjects {
    private final EntityManager entityManager;

    public ActiveObjects(EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    /**
     * Takes only the entity type; the real create also accepts DBParam values for the new row.
     */
    public <T extends RawEntity<K>, K> T create(Class<T> type) {
        try {
            return entityManager.create(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        try {
            return entityManager.find(type);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        try {
            return entityManager.find(type, query);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void delete(RawEntity<?>... entities) {
        try {
            entityManager.delete(entities);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
