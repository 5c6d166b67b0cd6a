package com.daltetra.dip.connections;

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
    }

    public HDFSParams params = new HDFSParams();

    public HDFSConnection() {
        super(TYPE);
    }

    @Override
    public boolean allowsManagedFolders() {
        return params.allowManagedFolders;
    }

    @Override
    public void validate() {
        if (params == null || StringUtils.isBlank(params.root) || !params.root.startsWith("/")) {
            throw ErrorContext.iae("'params.root' must be an absolute HDFS path");
        }
    }
}
