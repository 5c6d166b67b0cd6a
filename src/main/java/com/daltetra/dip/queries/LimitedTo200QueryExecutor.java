/*
 * Builds a SELECT * over one table, runs it on a named connection and copies at most MAX_ROWS rows
 * into a QueryRunResult as strings. The table path is the quoted schema (or, failing that, the
 * quoted catalog) and then the quoted table, joined by dots. The statement is capped one row above
 * the limit, so a row read past the limit sets hasMoreRows instead of being kept.
 */
package com.daltetra.dip.queries;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;

/**
 * Runs read queries whose result is shown to a user, never returning more than 200 rows.
 */
public class LimitedTo200QueryExecutor {
    public static final int MAX_ROWS = 200;

    /** The first rows of the table (at most maxRows, and 200), the table named in the dialect. */
    public static QueryRunResult queryTableSample(SQLDialect dialect, String connection, String catalog, String schema, String table,
            int maxRows, AuthCtx authCtx, String projectKey) throws SQLException, DKUSecurityException {
        // Clamps the request into 0..200: maxRows 500 gives 200, 50 gives 50, and -3 gives 0.
        int limit = Math.max(0, Math.min(maxRows, MAX_ROWS));
        List<String> parts = new ArrayList<>();
        // A table is named by its schema, or by its catalog where the database has no schemas
        if (StringUtils.isNotBlank(schema)) {
            parts.add(dialect.quoteIdentifier(schema));
        } else if (StringUtils.isNotBlank(catalog)) {
            parts.add(dialect.quoteIdentifier(catalog));
        }
        parts.add(dialect.quoteIdentifier(table));
        QueryRunResult ret = new QueryRunResult();
        ret.query = "SELECT * FROM " + String.join(".", parts);
        SQLConnectionProvider.SQLConnectionData cd = SQLConnectionProvider.getConnectionData_NT(authCtx, projectKey, connection);
        try (Connection c = cd.connectionData.open(); Statement st = c.createStatement()) {
            // The one extra row lets the loop tell that more rows exist. Since limit is at least
            // 0, the cap is at least 1 and never the JDBC value 0, which means no cap.
            st.setMaxRows(limit + 1);
            try (ResultSet rs = st.executeQuery(ret.query)) {
                // Columns are read from metadata before any row, so an empty table still returns
                // its column names and types.
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    QueryRunResult.ResultColumn col = new QueryRunResult.ResultColumn();
                    col.name = md.getColumnLabel(i);
                    col.type = md.getColumnTypeName(i);
                    ret.columns.add(col);
                }
                while (rs.next()) {
                    // This is reached only when a row beyond the limit exists. With limit 0, the
                    // first row read sets hasMoreRows and no row is kept, so hasMoreRows then
                    // tells whether the table has any row at all.
                    if (ret.rows.size() == limit) {
                        ret.hasMoreRows = true;
                        break;
                    }
                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) row.add(rs.getString(i));
                    ret.rows.add(row);
                }
            }
        }
        return ret;
    }
}
