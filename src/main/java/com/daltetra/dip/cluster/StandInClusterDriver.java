/*
 * Records each cluster's machine state as a JSON file under the data directory, and writes or
 * removes a kubeconfig file for Kubernetes clusters. start and stop each read the current state,
 * change it and write it back, so concurrent calls on one cluster must be serialised, as
 * ClustersService.run does with its lock. readState never fails on a missing file; it gives a
 * fresh NONE status instead.
 */
package com.daltetra.dip.cluster;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * Stand-in for the driver that makes a cluster's machines and commands them, for instances that
 * command no other machine: it records the cluster as running or stopped in
 * {@code clusters/<id>/state.json} of the data directory, and a running Kubernetes cluster gets the
 * kubeconfig file ({@code clusters/<id>/kube_config}) that kubectl is then given for it.
 */
public class StandInClusterDriver {
    static DKULogger logger = DKULogger.getLogger("dku.clusters.driver");

    public ClustersService.ClusterStatus start(Cluster cluster, String scenarioRunId) throws IOException {
        // Starting a cluster that is already running is allowed; it just refreshes startedOn,
        // startedByScenarioRun and the kubeconfig.
        ClustersService.ClusterStatus status = readState(cluster.id);
        status.state = ClustersService.ClusterState.RUNNING;
        status.startedOn = System.currentTimeMillis();
        status.startedByScenarioRun = scenarioRunId;
        if (cluster.architecture == Cluster.ClusterArchitecture.KUBERNETES) {
            File kubeConfig = ApplicationConfigurator.getFile("clusters", cluster.id, "kube_config");
            DKUFileUtils.mkdirsParent(kubeConfig);
            // The file declares a cluster and a context, both named by the cluster id, and makes
            // that context current. It is overwritten on every start.
            Files.writeString(kubeConfig.toPath(), "apiVersion: v1\nkind: Config\nclusters:\n- name: " + cluster.id
                    + "\ncontexts:\n- name: " + cluster.id + "\n  context:\n    cluster: " + cluster.id + "\ncurrent-context: " + cluster.id + "\n");
            status.kubeConfigPath = kubeConfig.getAbsolutePath();
        }
        logger.info("Started cluster " + cluster.id + " (" + cluster.type + ", " + cluster.params + ")");
        // The state is written last, so if writing the kubeconfig fails, the stored state stays as
        // it was.
        writeState(cluster.id, status);
        return status;
    }

    /** Terminating removes the machines (state NONE); else they are kept stopped (STOPPED). */
    public ClustersService.ClusterStatus stop(Cluster cluster, boolean terminate, boolean forceStop) throws IOException {
        ClustersService.ClusterStatus status = readState(cluster.id);
        // Without forceStop, only a RUNNING cluster can be stopped, and a STOPPED or NONE one
        // throws. With forceStop and terminate, a STOPPED cluster moves to NONE.
        if (status.state != ClustersService.ClusterState.RUNNING && !forceStop) {
            throw new IllegalStateException("Cluster " + cluster.id + " is not running (" + status.state + ")");
        }
        status.state = terminate ? ClustersService.ClusterState.NONE : ClustersService.ClusterState.STOPPED;
        status.stoppedOn = System.currentTimeMillis();
        // The kubeconfig is removed on every stop, terminating or not, and its path is cleared
        // from the status.
        if (status.kubeConfigPath != null) FileUtils.deleteQuietly(new File(status.kubeConfigPath));
        status.kubeConfigPath = null;
        logger.info("Stopped cluster " + cluster.id + (terminate ? " (terminated)" : ""));
        writeState(cluster.id, status);
        return status;
    }

    public ClustersService.ClusterStatus readState(String clusterId) throws IOException {
        File f = ApplicationConfigurator.getFile("clusters", clusterId, "state.json");
        // A missing file gives a default status (NONE, times 0). clusterId is always set from the
        // argument, whatever the file holds.
        ClustersService.ClusterStatus status = f.isFile() ? JSON.parseFile(f, ClustersService.ClusterStatus.class) : new ClustersService.ClusterStatus();
        status.clusterId = clusterId;
        return status;
    }

    void writeState(String clusterId, ClustersService.ClusterStatus status) throws IOException {
        File f = ApplicationConfigurator.getFile("clusters", clusterId, "state.json");
        DKUFileUtils.mkdirsParent(f);
        // The whole file is overwritten with the full status.
        Files.writeString(f.toPath(), JSON.pretty(status));
    }

    /** Forgets the cluster's state, with its files. */
    public void remove(String clusterId) {
        // Deletes the cluster's whole folder, state.json and kube_config included; deleteQuietly
        // ignores failures, so a missing folder is fine.
        FileUtils.deleteQuietly(ApplicationConfigurator.getFile("clusters", clusterId));
    }
}
