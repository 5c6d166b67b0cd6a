/*
 * Runs one SQL query over JDBC as a session kept in a shared map under a random query id, in a
 * fixed order of calls. startStreamingSQLQuery opens the connection, applies session settings and
 * pre-queries, executes the query and answers the column schema. streamSQLQuery then writes the
 * rows once as CSV or JSON, runs the post-queries and closes the connection. verifySQLQuery
 * reports whether that went to its end and drops the session. The volatile state field moves from
 * STARTED to STREAMING to DONE or FAILED, and each new start sweeps out sessions idle for over an
 * hour.
 */
package com.daltetra.dip.server.services;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.ReadTemporalMode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetReadAPIUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonElement;

/**
 * Runs SQL queries for the API in three steps: start (session settings, pre-queries, then the query,
 * whose columns answer), stream (the rows in a format, then the post-queries) and verify (whether the
 * stream went to its end: a failure after the status was sent shows there). Runs outside any
 * transaction; queries not streamed within an hour are closed.
 */
@Service
public class SQLQueryStreamService {
    static DKULogger logger = DKULogger.getLogger("dku.sql.stream");
    /**
     * One hour in milliseconds, compared with Session.lastActivity in closeIdle.
     */
    private static final long MAX_IDLE_MS = 3600_000L;
    /**
     * Rows the driver fetches per round trip, so large results are not loaded whole; with
     * PostgreSQL this takes effect only because auto-commit is turned off before the statement
     * runs.
     */
    private static final int FETCH_SIZE = 1000;

    /** The body of a query start. */
    public static class SQLQueryRequest {
        /** {@code sql}, {@code hive}, {@code impala} or {@code spark}. */
        public String type = "sql";
        public String connection;
        public String database;
        public String datasetFullName;
        public String projectKey;
        public String query;
        public List<String> preQueries = new ArrayList<>();
        public List<String> postQueries = new ArrayList<>();
        /** Settings of the database session, set before the pre-queries. */
        public Map<String, String> extraConf = new LinkedHashMap<>();
        public JsonElement scriptSteps;
        public JsonElement scriptInputSchema;
        public JsonElement scriptOutputSchema;
        public String scriptReportLocation;
        public Boolean readTimestampWithoutTimezoneAsString;
        public Boolean readDateAsString;
        public ReadTemporalMode datetimenotzReadMode = ReadTemporalMode.AS_DATE;
        public ReadTemporalMode dateonlyReadMode = ReadTemporalMode.AS_DATE;
    }

    /** What a started query answers: its id and its columns. */
    public static class SQLStreamingSessionInfo {
        public String queryId;
        public String connection;
        public List<SchemaColumn> schema = new ArrayList<>();
    }

    /**
     * Only STARTED may be streamed, and only DONE or FAILED may be verified; the stream call's
     * lock makes the move to STREAMING happen at most once.
     */
    private enum State { STARTED, STREAMING, DONE, FAILED }

    /**
     * The live JDBC objects of one query and what streaming needs later; the session owns its
     * connection, and close() releases it together with the statement and result set made from it.
     */
    private static class Session {
        String id;
        DSSConnection connection;
        Connection jdbc;
        Statement statement;
        ResultSet rs;
        List<String> postQueries;
        ReadTemporalMode datetimenotzReadMode;
        ReadTemporalMode dateonlyReadMode;
        /**
         * The state and error fields are volatile because the start, stream, verify and sweep
         * calls may each run on a different request thread.
         */
        volatile State state = State.STARTED;
        volatile String error;
        volatile long lastActivity = System.currentTimeMillis();

        /**
         * Closes only the JDBC connection and logs instead of throwing, so it can run in cleanup
         * paths and more than once; an already closed connection is skipped.
         */
        void close() {
            try {
                if (jdbc != null && !jdbc.isClosed()) jdbc.close();
            } catch (SQLException e) {
                logger.warn("Cannot close the connection of query " + id, e);
            }
        }
    }

    /**
     * Shared by all request threads; entries are removed only by closeIdle or verifySQLQuery.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Validates the arguments, opens a connection for the caller and project, prepares it and
     * executes the query. The session is registered only if all of that succeeds. The answer's
     * schema comes from the result set metadata and is empty when the query yields no result set.
     */
    public SQLStreamingSessionInfo startStreamingSQLQuery(AbstractSQLConnection connection, String query, List<String> preQueries, List<String> postQueries,
                                                          Map<String, String> extraConf, JsonElement scriptSteps, JsonElement scriptInputSchema,
                                                          JsonElement scriptOutputSchema, String scriptReportLocation, AuthCtx authCtx,
                                                          ReadTemporalMode datetimenotzReadMode, ReadTemporalMode dateonlyReadMode, String projectKey) throws Exception {
        ErrorContext.checkNotEmpty(query, "query");
        // Any non-empty script argument is refused before a connection is opened, so such a
        // request has no side effect on the database.
        if (isGiven(scriptSteps) || isGiven(scriptInputSchema) || isGiven(scriptOutputSchema) || StringUtils.isNotBlank(scriptReportLocation)) {
            throw ErrorContext.iaef("Script steps are not run on connection %s: send the query alone", connection.name);
        }
        // Every start sweeps idle sessions first, so abandoned queries are released without a
        // background thread.
        closeIdle();
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.connection = connection;
        // Null lists and modes are replaced here, so streaming and value() never have to check for
        // null.
        s.postQueries = postQueries == null ? List.of() : postQueries;
        s.datetimenotzReadMode = datetimenotzReadMode == null ? ReadTemporalMode.AS_DATE : datetimenotzReadMode;
        s.dateonlyReadMode = dateonlyReadMode == null ? ReadTemporalMode.AS_DATE : dateonlyReadMode;
        SQLStreamingSessionInfo info = new SQLStreamingSessionInfo();
        info.queryId = s.id;
        info.connection = connection.name;
        try {
            // From here on a failure closes this connection in the catch blocks below, before the
            // session is ever put in the map.
            s.jdbc = connection.getConnectionData_NT(authCtx, projectKey).open();
            if (extraConf != null) {
                // Settings are applied in the map's insertion order, before any pre-query runs.
                for (Map.Entry<String, String> e : extraConf.entrySet()) setSessionConf(s.jdbc, connection, e.getKey(), e.getValue());
            }
            try (Statement st = s.jdbc.createStatement()) {
                for (String pre : preQueries == null ? List.<String>of() : preQueries) st.execute(pre);
            }
            // A cursor (no auto-commit) lets PostgreSQL send the rows as they are read
            if (connection instanceof PostgreSQLConnection) s.jdbc.setAutoCommit(false);
            s.statement = s.jdbc.createStatement();
            s.statement.setFetchSize(FETCH_SIZE);
            // execute returns false when the query yields an update count rather than rows; rs
            // then stays null, the schema stays empty and streaming later writes output with no
            // columns and no rows.
            if (s.statement.execute(query)) {
                s.rs = s.statement.getResultSet();
                ResultSetMetaData md = s.rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // The column label is used rather than the name, so SQL aliases give the
                    // schema's column names.
                    info.schema.add(new SchemaColumn(md.getColumnLabel(i), AbstractSQLDatasetHandler.fromSQLType(md.getColumnType(i))));
                }
            }
        } catch (SQLException e) {
            // A driver error is rethrown as an invalid-argument error carrying the driver's
            // message, and a runtime error is rethrown as it is; both handlers close the
            // connection first.
            s.close();
            throw ErrorContext.iae("Query failed on connection " + connection.name + ": " + e.getMessage(), e);
        } catch (RuntimeException e) {
            s.close();
            throw e;
        }
        // Because the session is put in the map only at this point, a query id returned to the
        // caller always names a session that started successfully.
        sessions.put(s.id, s);
        logger.infoV("Started query %s on connection %s as %s", s.id, connection.name, authCtx);
        return info;
    }

    /**
     * False for null, JSON null, an empty array or an empty object; any other value, such as the
     * number 0 or a non-empty array, counts as given.
     */
    private static boolean isGiven(JsonElement e) {
        return e != null && !e.isJsonNull() && !(e.isJsonArray() && e.getAsJsonArray().isEmpty()) && !(e.isJsonObject() && e.getAsJsonObject().isEmpty());
    }

    /** Sets a setting of the database session; the value goes as a parameter. */
    private static void setSessionConf(Connection c, AbstractSQLConnection connection, String key, String value) throws SQLException {
        // The name must match this pattern because the non-PostgreSQL branch puts it into the SQL
        // text; the value is always bound as a parameter. For example, search_path passes and a;b
        // is refused.
        if (!key.matches("[A-Za-z_][A-Za-z0-9_.]*")) throw ErrorContext.iaef("Invalid setting name '%s'", key);
        // PostgreSQL's set_config takes both the name and the value as parameters, and false makes
        // the setting last for the session rather than the transaction; other databases get SET
        // SESSION with the name inline.
        String sql = connection instanceof PostgreSQLConnection ? "SELECT set_config(?, ?, false)" : "SET SESSION " + key + " = ?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // The value goes in parameter 2 when the name took parameter 1 (PostgreSQL), and in
            // parameter 1 otherwise.
            int n = 1;
            if (connection instanceof PostgreSQLConnection) ps.setString(n++, key);
            ps.setString(n, value);
            ps.execute();
        }
    }

    /**
     * Removes and closes every session idle longer than MAX_IDLE_MS unless it is streaming. DONE
     * and FAILED sessions that were never verified are dropped too, after which verifySQLQuery
     * answers 404 for them.
     */
    private void closeIdle() {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> {
            boolean idle = s.state != State.STREAMING && now - s.lastActivity > MAX_IDLE_MS;
            if (idle) s.close();
            return idle;
        });
    }

    /**
     * A null or unknown id gives 404, including ids that were already verified or swept.
     */
    private Session getMandatory(String queryId) {
        Session s = queryId == null ? null : sessions.get(queryId);
        if (s == null) throw new NotFoundException("Unknown query id: " + queryId);
        return s;
    }

    /** The connection the query runs on; 404 for an unknown query. */
    public DSSConnection getConnection(String queryId) {
        return getMandatory(queryId).connection;
    }

    /** Writes the rows of the started query, once; then runs the post-queries and closes the query's connection. */
    public void streamSQLQuery(HttpServletResponse resp, AuthCtx authCtx, String queryId, DatasetReadAPIUtils.FormatDef format) throws Exception {
        Session s = getMandatory(queryId);
        // The check and the set happen under the session's lock, so of two concurrent stream calls
        // only one passes and the other gets an error.
        synchronized (s) {
            if (s.state != State.STARTED) throw ErrorContext.iaef("Query %s was already streamed", queryId);
            s.state = State.STREAMING;
        }
        // Counted so that a failure message can tell how many rows went out before it.
        long rows = 0;
        try {
            List<String> columns = new ArrayList<>();
            // Empty arrays when there is no result set, so each row array is empty and the loop
            // below never runs.
            int[] types = new int[0];
            String[] typeNames = new String[0];
            if (s.rs != null) {
                ResultSetMetaData md = s.rs.getMetaData();
                types = new int[md.getColumnCount()];
                typeNames = new String[types.length];
                for (int i = 0; i < types.length; i++) {
                    columns.add(md.getColumnLabel(i + 1));
                    types[i] = md.getColumnType(i + 1);
                    // The lowercased type name lets value() recognise timestamptz columns even
                    // when the driver's type code is not TIMESTAMP_WITH_TIMEZONE; defaultString
                    // keeps a null name from failing here.
                    typeNames[i] = StringUtils.defaultString(md.getColumnTypeName(i + 1)).toLowerCase();
                }
            }
            // Any format other than json is sent as text/csv.
            resp.setContentType(format.format.equals("json") ? "application/json" : "text/csv");
            resp.setCharacterEncoding("UTF-8");
            // The writer encodes UTF-8 directly over the raw output stream and is buffered, so the
            // flush after the last row is what pushes the final bytes out.
            Writer out = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
            DatasetStreamService.RowOutput output = DatasetStreamService.output(format.format, format.params, out, columns);
            // Each call to next() moves the cursor, and the driver fetches rows in batches of
            // FETCH_SIZE behind it.
            while (s.rs != null && s.rs.next()) {
                String[] row = new String[types.length];
                for (int i = 0; i < row.length; i++) row[i] = value(s, i + 1, types[i], typeNames[i]);
                output.write(row);
                rows++;
            }
            // The output is finished and flushed before the post-queries run. A failure in the
            // post-queries or the commit therefore still marks the query FAILED after every row
            // has been sent, and verifySQLQuery is the only place that failure shows.
            output.finish();
            out.flush();
            s.statement.close();
            try (Statement st = s.jdbc.createStatement()) {
                for (String post : s.postQueries) st.execute(post);
            }
            // Commits the transaction opened when auto-commit was turned off for PostgreSQL, so
            // the post-queries' work is committed before the connection closes.
            if (!s.jdbc.getAutoCommit()) s.jdbc.commit();
            s.state = State.DONE;
            logger.infoV("Streamed %d rows of query %s", rows, queryId);
        } catch (Exception e) {
            // The error is kept for verifySQLQuery, since the rows may already have been sent by
            // the time it happens; the exception is still rethrown to the caller.
            s.error = "Query " + queryId + " failed after " + rows + " rows: " + e.getMessage();
            s.state = State.FAILED;
            throw e;
        } finally {
            // Whatever the outcome, the connection is closed here, so a query can stream at most
            // once. Restarting the idle clock lets an unverified result stay available for another
            // hour.
            s.lastActivity = System.currentTimeMillis();
            s.close();
        }
    }

    /** A value as text; date and time columns with no time zone as the session's modes say, ones with a zone as ISO instants. */
    private static String value(Session s, int i, int type, String typeName) throws SQLException {
        // A zoned value is read as OffsetDateTime and written as a UTC instant; for example, 10:00
        // at +02:00 comes out as 08:00Z on that day.
        boolean withZone = type == Types.TIMESTAMP_WITH_TIMEZONE || typeName.equals("timestamptz");
        if (withZone) {
            OffsetDateTime v = s.rs.getObject(i, OffsetDateTime.class);
            return v == null ? null : v.toInstant().toString();
        }
        // In AS_DATE mode a timestamp without zone is read as a wall-clock time and taken to be
        // UTC, so noon comes out as that day's T12:00:00Z.
        if (type == Types.TIMESTAMP && s.datetimenotzReadMode == ReadTemporalMode.AS_DATE) {
            LocalDateTime v = s.rs.getObject(i, LocalDateTime.class);
            return v == null ? null : v.toInstant(ZoneOffset.UTC).toString();
        }
        // In AS_DATE mode a date becomes the instant of its UTC midnight, ending in T00:00:00Z.
        if (type == Types.DATE && s.dateonlyReadMode == ReadTemporalMode.AS_DATE) {
            LocalDate v = s.rs.getObject(i, LocalDate.class);
            return v == null ? null : v.atStartOfDay(ZoneOffset.UTC).toInstant().toString();
        }
        // All other types, and dates or timestamps in any other mode, use the driver's own text;
        // SQL NULL gives null.
        return s.rs.getString(i);
    }

    /** Fails unless the query was streamed to its end: 404 if unknown, 400 if not streamed yet, 500 with its error if it failed. */
    public void verifySQLQuery(String queryId) {
        Session s = getMandatory(queryId);
        // A query not yet streamed, or still streaming, keeps its session, so the caller can
        // verify again later.
        if (s.state == State.STARTED || s.state == State.STREAMING) throw ErrorContext.iaef("Query %s has not been streamed to its end yet", queryId);
        // The session is removed once it has been verified, so a second verify answers 404.
        sessions.remove(queryId);
        // DONE returns normally; FAILED raises the message stored during streaming.
        if (s.state == State.FAILED) throw new IllegalStateException(s.error);
    }
}
