/*
 * Lets an agent run a SQL query on one of the program's SQL connections, looked up by name with
 * the caller's AuthCtx both in the access check and at each run. Each run opens a JDBC connection
 * for the context project, turns off auto-commit, marks it read-only, caps the rows with
 * setMaxRows, and collects the column labels and every value as a string before rolling back. The
 * output is an object with a columns array and a rows array of arrays, in result order.
 */
package com.daltetra.dip.agents.tools;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Runs the input's read-only SQL {@code query} on an SQL connection ({@code params.connection}) and
 * answers its columns and first rows (at most {@code params.maxRows}, 100).
 */
public class SQLQueryTool extends AgentToolMeta {
    /**
     * Row cap used when the tool's params carry no maxRows.
     */
    static final int DEFAULT_MAX_ROWS = 100;

    @Override
    public String getType() {
        return "SQLQuery";
    }

    @Override
    protected String getDefaultDescription(AgentTool tool) {
        return "Runs a read-only SQL query on the database of connection " + param(tool, "connection");
    }

    @Override
    protected JsonObject getInputSchema(AgentTool tool) {
        return stringsSchema("query");
    }

    @Override
    public void validate(AgentTool tool) {
        requireParam(tool, "connection");
    }

    @Override
    public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws DKUSecurityException {
        // The check is the lookup itself: it passes only if ConnectionsDAO hands back an SQL
        // connection of that name for authCtx.
        getConnection(authCtx, tool);
    }

    private static AbstractSQLConnection getConnection(AuthCtx authCtx, AgentTool tool) throws DKUSecurityException {
        String name = requireParam(tool, "connection");
        DSSConnection c = SpringUtils.getBean(ConnectionsDAO.class).getConnection(authCtx, name);
        // The pattern test is also false for null, so an unknown name ends in the same
        // IllegalArgumentException as a non-SQL connection.
        if (!(c instanceof AbstractSQLConnection sql)) throw new IllegalArgumentException("No SQL connection named " + name);
        return sql;
    }

    @Override
    public AgentToolRunner buildRunner(AuthCtx authCtx, String contextProjectKey, AgentTool tool) {
        return new AgentToolRunner() {
            @Override
            public AgentToolOutput run(AgentToolInput input) throws Exception {
                AbstractSQLConnection connection;
                // Only the lookup runs inside the read transaction; it is closed before the
                // database is contacted, so a long query holds no transaction here.
                try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                    connection = getConnection(authCtx, tool);
                }
                // maxRows must be numeric; under JDBC setMaxRows a value of 0 means no limit, so
                // maxRows 0 returns every row.
                int maxRows = tool.params.has("maxRows") ? tool.params.get("maxRows").getAsInt() : DEFAULT_MAX_ROWS;
                JsonArray columns = new JsonArray();
                JsonArray rows = new JsonArray();
                try (Connection c = connection.getConnectionData_NT(authCtx, contextProjectKey).open()) {
                    // In a read-only transaction, rolled back: the query changes nothing
                    c.setAutoCommit(false);
                    // Both settings are made before any statement is created, so the query runs
                    // inside the read-only, uncommitted transaction that the rollback below ends.
                    c.setReadOnly(true);
                    try (Statement st = c.createStatement()) {
                        st.setMaxRows(maxRows);
                        try (ResultSet rs = st.executeQuery(getString(input, "query"))) {
                            ResultSetMetaData md = rs.getMetaData();
                            // JDBC numbers columns from 1; labels give the aliases, so SELECT a AS
                            // b reports b.
                            for (int i = 1; i <= md.getColumnCount(); i++) columns.add(md.getColumnLabel(i));
                            while (rs.next()) {
                                JsonArray row = new JsonArray();
                                // Every value is read with getString, so numbers and dates arrive
                                // as the driver's text, and SQL NULL becomes JSON null.
                                for (int i = 1; i <= md.getColumnCount(); i++) row.add(rs.getString(i));
                                rows.add(row);
                            }
                        }
                    } finally {
                        // Sitting in finally, the rollback runs whether the query succeeded or
                        // threw, and before the connection is closed.
                        c.rollback();
                    }
                }
                JsonObject output = new JsonObject();
                output.add("columns", columns);
                output.add("rows", rows);
                AgentToolOutput out = new AgentToolOutput();
                out.output = output;
                return out;
            }
        };
    }
}
