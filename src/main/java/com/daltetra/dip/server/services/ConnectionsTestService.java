package com.daltetra.dip.server.services;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;

/**
 * Tests that a connection reaches its data: an SQL connection logs in and runs a trivial query; a
 * folder connection checks that its root is a folder it can read and write.
 */
@Service
public class ConnectionsTestService {
    static DKULogger logger = DKULogger.getLogger("dku.connections.test");

    @Autowired private PasswordEncryptionService passwordEncryptionService;

    public static class ConnectionTestResult {
        public String connectionName;
        public String connectionType;
        public boolean connectionOK;
        /** Why the test failed. */
        public String connectionErrorMsg;
        /** What was reached, when the test succeeded. */
        public String details;
    }

    /** Runs outside any transaction, on the connection as read. */
    public ConnectionTestResult test(AuthCtx authCtx, DSSConnection connection) {
        ConnectionTestResult ret = new ConnectionTestResult();
        ret.connectionName = connection.name;
        ret.connectionType = connection.getType();
        try {
            if (connection instanceof AbstractSQLConnection sql) {
                ret.details = testSQL(sql);
            } else if (connection instanceof FilesystemConnection fs) {
                ret.details = testFolder(fs);
            } else {
                throw ErrorContext.iaef("Connections of type %s cannot be tested", connection.getType());
            }
            ret.connectionOK = true;
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            logger.info("Test of connection " + connection.name + " by " + authCtx + " failed", e);
            ret.connectionErrorMsg = ExceptionUtils.getMessageWithCauses(e);
        }
        return ret;
    }

    private String testSQL(AbstractSQLConnection sql) throws Exception {
        try (Connection c = sql.open(passwordEncryptionService.decryptIfEncrypted(sql.params.password))) {
            if (c == null) throw new IllegalStateException("The JDBC driver does not accept the connection's URL");
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 1")) {
                if (!rs.next() || rs.getInt(1) != 1) throw new IllegalStateException("SELECT 1 gave no row with 1");
            }
            DatabaseMetaData md = c.getMetaData();
            return md.getDatabaseProductName() + " " + md.getDatabaseProductVersion() + " as " + md.getUserName();
        }
    }

    private String testFolder(FilesystemConnection fs) {
        // A root that holds ${projectKey} is tested down to its fixed part.
        File root = new File(StringUtils.substringBefore(fs.params.root, "${"));
        if (!root.isDirectory()) throw new IllegalStateException("Not a folder: " + root);
        if (!root.canRead() || !root.canWrite()) throw new IllegalStateException("Cannot read and write folder " + root);
        return "Folder " + root + " can be read and written";
    }
}
