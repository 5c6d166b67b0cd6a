/*
 * Resolves an HDFS dataset to a table reference by looking up its connection and putting the
 * project key into the connection's Hive database name and into the table name. Only the table
 * name is lowercased. The second method just reads the database from a metastore-backed
 * connection.
 */
package com.daltetra.dip.hive;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Where the Hive table of an HDFS dataset is: the Hive database of the dataset's connection, and the
 * table {@code hiveTableName} of the dataset's params (by default {@code <projectKey>_<name>}).
 */
public class HiveSchemaHandler {
    /** Reads the connection in the thread's transaction; fails if the dataset is not on an HDFS connection. */
    public static SQLUtils.SQLTable getResolvedHiveTableRefFromDataset(Dataset dataset) {
        String connectionName = dataset.getParams().getConnection();
        // The connection is looked up with a null auth context, by name only.
        DSSConnection c = ConnectionsDAO.get().getConnectionUnsafeUnexpanded(null, connectionName);
        if (!(c instanceof HDFSConnection hdfs)) {
            throw ErrorContext.iaef("Dataset %s is not on an HDFS connection (%s)", dataset.getFullName(), connectionName);
        }
        SQLUtils.SQLTable t = new SQLUtils.SQLTable();
        // Every "${projectKey}" is replaced by the project key as it is: hiveDatabase
        // "dip_${projectKey}" in project SALES gives "dip_SALES", and the database is not
        // lowercased.
        t.schema = StringUtils.replace(hdfs.params.hiveDatabase, "${projectKey}", dataset.projectKey);
        String table = dataset.params.has("hiveTableName") ? dataset.params.get("hiveTableName").getAsString() : null;
        // A blank or missing hiveTableName falls back to <projectKey>_<name>. Unlike
        // HiveMetastoreSynchronizer.tableOf, only lowercasing is applied: SALES and "Orders-2"
        // give "sales_orders-2".
        t.table = StringUtils.replace(StringUtils.defaultIfBlank(table, dataset.projectKey + "_" + dataset.name), "${projectKey}", dataset.projectKey).toLowerCase();
        t.type = "TABLE";
        return t;
    }

    /** The Hive database of a virtual connection {@code @virtual(hive-jdbc):<database>}. */
    public static String getHiveDatabaseFromVirtualConnection(MetastoreDBBasedConnection connection) {
        return connection.getHiveDatabase();
    }
}
