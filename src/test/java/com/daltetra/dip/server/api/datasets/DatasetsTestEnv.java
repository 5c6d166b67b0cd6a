/*
 * Shared setup for the dataset tests. start creates, once per JVM, a temporary folder, a
 * filesystem connection rooted in it, a PostgreSQL connection and a reader user; project then
 * creates projects that this user may read. The other helpers assert 200 answers, run SQL directly
 * through BackendHarness.pg, and build dataset bodies with a fixed three-column schema. Test
 * classes call start in their BeforeAll before any other helper, because filesRoot and readerKey
 * stay null until it has run.
 */
package com.daltetra.dip.server.api.datasets;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;

/** The datasets tests' connections (a folder, the PostgreSQL of .ci/run) and projects. */
class DatasetsTestEnv {
    /**
     * Also serves as the once-only flag: start does its setup only while this is null.
     */
    static File filesRoot;
    static String readerKey;

    /**
     * Synchronized so that two concurrent callers cannot both see filesRoot as null and create the
     * connections twice; BackendHarness.start itself runs on every call.
     */
    static synchronized void start() throws Exception {
        BackendHarness.start();
        if (filesRoot != null) return;
        filesRoot = Files.createTempDirectory("ds-files").toFile();
        // The root ends in ${projectKey}, so each project's files sit in a subfolder named after
        // its key, such as filesRoot/DSMET, where tests write files directly.
        ok(call("POST", "/publicapi/admin/connections/", adminKey(), "{\"name\":\"ds-files\",\"type\":\"Filesystem\",\"params\":{\"root\":\""
                + filesRoot + "/${projectKey}\"}}"));
        BackendHarness.createPostgreSQLConnection("ds-pg");
        readerKey = BackendHarness.createUserWithKey("ds-reader");
    }

    /** A project the reader may read, not write. */
    static void project(String key) {
        SerializedProject p = new SerializedProject();
        p.projectKey = key;
        p.name = key;
        p.permissions.add(BackendHarness.item("ds-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        // The body is used as the failure message, so a rejected request shows the server's
        // reason.
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static Connection pg() throws Exception {
        return BackendHarness.pg();
    }

    /** The rows of a query, as text joined by commas. */
    static List<String> pgRows(String sql) throws Exception {
        List<String> ret = new ArrayList<>();
        // The connection, statement and result set all close when the block ends, even if the
        // query throws.
        try (Connection c = pg(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                // Columns are numbered from 1; an SQL NULL is joined as the text null, so the row
                // (3, NULL, 4.5) reads "3,null,4.5".
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
                ret.add(String.join(",", row));
            }
        }
        return ret;
    }

    static void pgExec(String sql) throws Exception {
        try (Connection c = pg(); Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    static final String SCHEMA = "{\"columns\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"city\",\"type\":\"string\"}]}";

    /**
     * Values are concatenated into the JSON without escaping, so names and paths must not contain
     * quotes or backslashes.
     */
    static String filesDataset(String pk, String name, String path) {
        return "{\"projectKey\":\"" + pk + "\",\"name\":\"" + name + "\",\"type\":\"Filesystem\",\"params\":{\"connection\":\"ds-files\",\"path\":\""
                + path + "\"},\"schema\":" + SCHEMA + "}";
    }

    static String pgDataset(String pk, String name, String table) {
        return "{\"projectKey\":\"" + pk + "\",\"name\":\"" + name + "\",\"type\":\"PostgreSQL\",\"params\":{\"connection\":\"ds-pg\",\"table\":\""
                + table + "\"},\"schema\":" + SCHEMA + "}";
    }
}
