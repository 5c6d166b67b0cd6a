/*
 * Persists per-table metadata for external catalog tables in an embedded SQL database. schema
 * creates the single table, getDSSMetadata reads a row by the key's toKey string and parses its
 * JSON, and updateDSSMetadata upserts that row. Each call opens and closes its own connection and
 * statement.
 */
package com.daltetra.dip.dao.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.H2InternalDB;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.JSON;

/**
 * What DSS keeps about the tables of the external catalog (description and tags), in the internal
 * database {@code external-catalog}: one row per table key, its metadata as JSON.
 */
@Service
public class ExternalCatalogInternalDB extends H2InternalDB {
    public static class ExternalTableDSSMetadata {
        public String description;
        public List<String> tags = new ArrayList<>();
    }

    public ExternalCatalogInternalDB() {
        super("external-catalog");
    }

    @Override
    protected String[] schema() {
        // Table keys may be up to 2048 characters long; the connection name sits in its own column
        // beside the JSON data.
        return new String[] {
            "CREATE TABLE IF NOT EXISTS external_table_metadata (table_key VARCHAR(2048) NOT NULL PRIMARY KEY, "
                + "connection VARCHAR(255) NOT NULL, data CLOB NOT NULL)"
        };
    }

    /** The table's metadata, or null if none was saved. */
    public ExternalTableDSSMetadata getDSSMetadata(DatabaseObjectKey key) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "SELECT data FROM external_table_metadata WHERE table_key = ?")) {
            ps.setString(1, key.toKey());
            try (ResultSet rs = ps.executeQuery()) {
                // At most one row matches because the key is the primary key; no row gives null
                // rather than an empty metadata object.
                return rs.next() ? JSON.parse(rs.getString(1), ExternalTableDSSMetadata.class) : null;
            }
        }
    }

    /**
     * MERGE with KEY (table_key) inserts a new row or replaces the whole row with that key, so the
     * saved metadata overwrites the stored metadata instead of merging fields into it.
     */
    public void updateDSSMetadata(DatabaseObjectKey key, ExternalTableDSSMetadata metadata) throws SQLException {
        try (Connection c = getConnection(); PreparedStatement ps = c.prepareStatement(
                "MERGE INTO external_table_metadata (table_key, connection, data) KEY (table_key) VALUES (?, ?, ?)")) {
            ps.setString(1, key.toKey());
            ps.setString(2, key.connection);
            ps.setString(3, JSON.json(metadata));
            ps.executeUpdate();
        }
    }
}
