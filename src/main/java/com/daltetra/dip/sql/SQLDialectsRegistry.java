/*
 * A fixed registry of the dialects the SQL generation can target. It lists them for the API and
 * resolves an id, ignoring case, to a dialect. Every call builds fresh dialect instances.
 */
package com.daltetra.dip.sql;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.server.controllers.NotFoundException;

/**
 * The SQL dialects the SQL generation knows, by id.
 */
public class SQLDialectsRegistry {
    /** A dialect as the API lists it. */
    public static class DialectDesc {
        public String id;
        public String label;

        DialectDesc(SQLDialect d) {
            this.id = d.getId();
            this.label = d.getLabel();
        }
    }

    /**
     * A new list of new dialects at every call, so callers of listAvailable and getMandatory never
     * share an instance.
     */
    private static List<SQLDialect> all() {
        return List.of(new PostgreSQLDialect(), new MySQLDialect(), new HiveSQLDialect(), HiveSQLDialect.impala(), HiveSQLDialect.sparkSQL());
    }

    public static List<DialectDesc> listAvailable() {
        List<DialectDesc> ret = new ArrayList<>();
        for (SQLDialect d : all()) ret.add(new DialectDesc(d));
        return ret;
    }

    /** The dialect of the id (ignoring case); 404 when there is none. */
    public static SQLDialect getMandatory(String id) {
        for (SQLDialect d : all()) {
            // The first dialect whose id matches wins, so "MYSQL" and "mysql" give the same
            // dialect.
            if (d.getId().equalsIgnoreCase(id)) return d;
        }
        throw new NotFoundException("Unknown SQL dialect: " + id);
    }
}
