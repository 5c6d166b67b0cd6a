package com.daltetra.dip.cluster;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Chooses the cluster a project's work runs on. The instance has one Hadoop cluster, the one of
 * the general setting {@code hadoopWebHDFSUrl}.
 */
public class ClusterSelector {
    /** The id of the instance's own Hadoop cluster. */
    public static final String BUILTIN_HADOOP_CLUSTER = "__builtin__";

    /** The id of the project's cluster of that kind; fails when the instance has none. */
    public String getClusterForProject(String projectKey, Cluster.ClusterArchitecture architecture) {
        String url = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().hadoopWebHDFSUrl;
        if (StringUtils.isBlank(url)) {
            throw ErrorContext.iaef("No %s cluster is set up for project %s (general setting hadoopWebHDFSUrl)", architecture, projectKey);
        }
        return BUILTIN_HADOOP_CLUSTER;
    }

    /** The cluster the project's work runs on, with the instance's Spark configurations. */
    public Cluster selectForProject(AuthCtx authCtx, String projectKey) {
        Cluster c = new Cluster();
        SparkSettings ss = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().sparkSettings;
        if (ss != null) c.sparkSettings = ss;
        return c;
    }
}
