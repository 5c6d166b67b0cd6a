package com.daltetra.dip.hive;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MetastoreDBBasedConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Where datasets and connections sit in the Hive metastore.
 */
public class HiveSchemaHandler {
    /** The Hive table of the dataset (database as schema, no catalog); fails if the dataset has none. */
    public static SQLTable getResolvedHiveTableRefFromDataset(Dataset dataset) {
        if (!"HDFS".equals(dataset.type)) throw ErrorContext.iaef("Dataset %s has no Hive table", dataset.name);
        SQLTable t = new SQLTable();
        t.schema = HiveMetastoreSynchronizer.databaseOf(dataset);
        t.table = HiveMetastoreSynchronizer.tableOf(dataset);
        t.type = "TABLE";
        return t;
    }

    /** The Hive database of a virtual connection {@code @virtual(hive-jdbc):<database>}. */
    public static String getHiveDatabaseFromVirtualConnection(MetastoreDBBasedConnection connection) {
        ConnectionsDAO.VirtualConnectionId id = ConnectionsDAO.parseVirtualConnection(connection.name);
        return id != null ? id.database : connection.params.database;
    }
}
