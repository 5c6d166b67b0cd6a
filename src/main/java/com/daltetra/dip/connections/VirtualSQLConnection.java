/*
 * Builds SQL connections on the fly from a virtual id rather than from stored settings. resolve
 * turns a kind and a database, or a reference to an HDFS connection, into a connection object, and
 * open later reaches the engine through a JDBC URL read from the application parameters. The kind
 * string becomes the connection type, and engine() keeps its part before the first hyphen. That
 * engine word picks the SQL dialect, the default port and the URL setting name.
 */
package com.daltetra.dip.connections;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.ErrorContext;

/**
 * A SQL engine of the Hadoop side, named {@code @virtual(<kind>):<database>} or
 * {@code @virtual(<kind>):connection:<HDFS connection>} (the connection's Hive database, and its usage
 * rules). Kinds: {@code hive-jdbc}, {@code impala-jdbc}, {@code spark-livy}. The engine is the server
 * at the JDBC URL of the setting {@code dku.sql.hive.jdbcUrl} (or {@code dku.sql.impala.jdbcUrl},
 * {@code dku.sql.spark.jdbcUrl}) of {@code config/dip.properties}; its JDBC driver must be on the class path.
 */
public class VirtualSQLConnection extends AbstractSQLConnection implements MetastoreDBBasedConnection {
    /**
     * Each kind is an engine word, a hyphen, then a transport word; only the engine word is read
     * back, by engine().
     */
    public static final List<String> KINDS = List.of("hive-jdbc", "impala-jdbc", "spark-livy");

    public String database;

    VirtualSQLConnection(String kind) {
        super(kind);
    }

    static VirtualSQLConnection resolve(ConnectionsDAO dao, AuthCtx authCtx, ConnectionsDAO.VirtualConnectionId id) throws DKUSecurityException {
        // The Hive kind gets the HiveConnection subclass; any other kind, even one outside KINDS,
        // becomes a plain VirtualSQLConnection whose type is the kind.
        VirtualSQLConnection c = HiveConnection.KIND.equals(id.kind) ? new HiveConnection() : new VirtualSQLConnection(id.kind);
        // The name keeps the database part as given, so a reference such as "connection:lake"
        // stays in the name even after database is replaced below.
        c.name = "@virtual(" + id.kind + "):" + id.database;
        c.database = id.database;
        // For "connection:lake", the connection "lake" is fetched and must be HDFS. It lends its
        // Hive database plus owner, usableBy and allowedGroups, so who may use the virtual
        // connection follows that connection's rules.
        if (id.database.startsWith("connection:")) {
            DSSConnection named = dao.getMandatoryConnection(authCtx, id.database.substring("connection:".length()));
            if (!(named instanceof HDFSConnection hdfs)) throw ErrorContext.iaef("Connection %s is not an HDFS connection", named.name);
            c.database = hdfs.params.hiveDatabase;
            c.owner = named.owner;
            c.usableBy = named.usableBy;
            c.allowedGroups = named.allowedGroups;
        }
        return c;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getHiveDatabase() {
        return database;
    }

    private String engine() {
        // Text before the first hyphen: "impala-jdbc" gives "impala" and "spark-livy" gives
        // "spark"; a type without a hyphen comes back whole.
        return StringUtils.substringBefore(type, "-");
    }

    @Override
    public SQLDialect getDialect() {
        switch (engine()) {
            case "impala": return HiveSQLDialect.impala();
            case "spark": return HiveSQLDialect.sparkSQL();
            default: return new HiveSQLDialect();
        }
    }

    @Override
    protected int getDefaultPort() {
        // Impala gets 21050; hive, spark and any other engine get 10000.
        return engine().equals("impala") ? 21050 : 10000;
    }

    @Override
    public void validate() {
    }

    /** Connects to the configured server, in the connection's database when it names one. */
    @Override
    public Connection open(String password) throws SQLException {
        // For type "impala-jdbc" this reads dku.sql.impala.jdbcUrl; a missing or blank value fails
        // before any driver is looked up.
        String setting = "dku.sql." + engine() + ".jdbcUrl";
        String url = ApplicationConfigurator.getParams().getStringParam(setting, null);
        if (StringUtils.isBlank(url)) {
            throw ErrorContext.iaef("No %s server is configured: set %s in config/dip.properties", engine(), setting);
        }
        Connection c = DriverManager.getConnection(url);
        // A blank database, such as one copied from an HDFS connection with no Hive database,
        // leaves the connection on the schema it opened with.
        if (StringUtils.isNotBlank(database)) c.setSchema(database);
        return c;
    }
}
