/*
 * Picks the cluster that a project's or the instance's work runs on, and exposes the Spark
 * settings used there. Every selection goes through getClusterForProject. It reads the general
 * settings on each call and either returns the one built-in id or throws when hadoopWebHDFSUrl is
 * blank. The architecture and the project key go into the error message.
 */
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
        // Blank covers null, empty and whitespace-only URLs; any non-blank value selects the
        // built-in cluster.
        if (StringUtils.isBlank(url)) {
            throw ErrorContext.iaef("No %s cluster is set up for project %s (general setting hadoopWebHDFSUrl)", architecture, projectKey);
        }
        return BUILTIN_HADOOP_CLUSTER;
    }

    /** A chosen cluster. */
    public static class ClusterSelection {
        private final String clusterId;

        ClusterSelection(String clusterId) {
            this.clusterId = clusterId;
        }

        public String getClusterId() {
            return clusterId;
        }

        /** The instance's Spark configurations, which the cluster's Spark work runs with. */
        public SparkSettings getSparkSettings() {
            // Read from the general settings at call time. When the setting is unset, an empty
            // SparkSettings comes back instead of null, so a later getDefault on it throws its own
            // error.
            SparkSettings ss = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().sparkSettings;
            return ss != null ? ss : new SparkSettings();
        }
    }

    /** The instance's cluster, for work outside any project; fails when there is none. */
    public ClusterSelection selectGlobal() {
        // No project key is passed, so a failure message names the project as null.
        return new ClusterSelection(getClusterForProject(null, Cluster.ClusterArchitecture.HADOOP));
    }

    /** The project's cluster; fails when the instance has none. */
    public ClusterSelection selectForProject(com.daltetra.dip.security.AuthCtx authCtx, String projectKey) {
        // The result depends only on the general settings; authCtx and projectKey do not change
        // which id is chosen.
        return new ClusterSelection(getClusterForProject(projectKey, Cluster.ClusterArchitecture.HADOOP));
    }
}
