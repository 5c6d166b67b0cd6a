/*
 * Connection to an HDFS folder: params hold the root path, whether managed folders may be made
 * there and the Hive database for its datasets' tables. allowsManagedFolders and getProviderTypes
 * expose the folder settings to managed folders, and validate checks only the root.
 */
package com.daltetra.dip.connections;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to a folder of the Hadoop cluster's HDFS (reached through the general setting
 * {@code hadoopWebHDFSUrl}).
 */
public class HDFSConnection extends DSSConnection implements FSProviderizableConnection {
    static final String TYPE = "HDFS";

    public static class HDFSParams {
        /** An absolute HDFS path; may hold {@code ${projectKey}}. */
        public String root;
        public boolean allowManagedFolders = true;
        /** The Hive database of the tables of this connection's datasets; may hold {@code ${projectKey}}. */
        public String hiveDatabase;
    }

    public HDFSParams params = new HDFSParams();

    public HDFSConnection() {
        super(TYPE);
    }

    @Override
    public boolean allowsManagedFolders() {
        // Reads params directly, so params must be non-null, as validate also requires.
        return params.allowManagedFolders;
    }

    @Override
    public List<String> getProviderTypes() {
        return List.of(TYPE);
    }

    @Override
    public void validate() {
        // An absolute HDFS path here is one starting with a slash: /user/x passes, while user/x or
        // a blank root fail with the same message; hiveDatabase is not checked.
        if (params == null || StringUtils.isBlank(params.root) || !params.root.startsWith("/")) {
            throw ErrorContext.iae("'params.root' must be an absolute HDFS path");
        }
    }
}
