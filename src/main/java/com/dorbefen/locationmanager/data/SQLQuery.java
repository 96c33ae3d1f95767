/*
 * Holds only the ORDER BY clause that TSLog passes to SQLite when it reads the log table; only
 * create() can make one.
 */
package com.dorbefen.locationmanager.data;

/**
 * A query over the log records.
 */
public class SQLQuery {
    private final String orderBy;

    private SQLQuery(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * @return a query that selects every record, oldest first
     */
    public static SQLQuery create() {
        // id breaks ties between records logged in the same millisecond, so they keep their
        // insertion order.
        return new SQLQuery("timestamp ASC, id ASC");
    }

    public String getOrderBy() {
        return orderBy;
    }
}
