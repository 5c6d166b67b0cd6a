package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.connections.HDFSConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * What code (recipes, notebooks) needs to know to reach the data of datasets and connections itself.
 */
public class CodeBasedRecipeDatasetInfoHelper {
    /** Where a connection's data is; never its secrets. Fields that do not apply to the type are left out. */
    public static class ConnectionLocationInfo {
        public String connectionName;
        public String connectionType;
        /** Files: the root folder, with {@code ${projectKey}} replaced when a project is given. */
        public String root;
        /** SQL: the server and database. */
        public String host;
        public Integer port;
        public String database;
        public String user;
    }

    /** Opens its own read transaction; the caller must be allowed to use the connection. */
    public ConnectionLocationInfo getConnectionInfo_NT(AuthCtx authCtx, String connectionName, String contextualProjectKey) throws DKUSecurityException {
        DSSConnection c;
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            c = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, connectionName);
        }
        ConnectionLocationInfo ret = new ConnectionLocationInfo();
        ret.connectionName = c.name;
        ret.connectionType = c.getType();
        if (c instanceof FilesystemConnection fs) {
            ret.root = expand(fs.params.root, contextualProjectKey);
        } else if (c instanceof HDFSConnection hdfs) {
            ret.root = expand(hdfs.params.root, contextualProjectKey);
        } else if (c instanceof AbstractSQLConnection sql) {
            ret.host = sql.params.host;
            ret.port = sql.getPort();
            ret.database = sql.params.db;
            ret.user = sql.params.user;
        }
        return ret;
    }

    private static String expand(String path, String projectKey) {
        return projectKey == null ? path : path.replace("${projectKey}", projectKey);
    }
}
