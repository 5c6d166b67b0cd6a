/*
 * Manages cluster definitions as JSON files in the thread's transaction and drives their machines
 * through a file-backed driver. Reads use TransactionContext.retrieve() and writes use
 * retrieveWrite(), so callers must run inside a transaction. A delete defers its driver cleanup
 * until commit. Start and stop run as futures whose work holds this service's monitor, so driver
 * actions run one at a time across all clusters. List items combine the stored definition with the
 * driver's recorded state, the caller's rights and a count of the projects that name the cluster.
 */
package com.daltetra.dip.cluster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

/**
 * Cluster definitions ({@code config/clusters/<id>.json}, read and written in the thread's
 * transaction) and their start and stop, as futures through the cluster driver.
 */
@Service
public class ClustersService {
    static DKULogger logger = DKULogger.getLogger("dku.clusters");
    static final String FOLDER = "clusters";

    @Autowired private FutureService futureService;
    @Autowired private ProjectsService projectsService;
    /**
     * One driver serves every call; it has no instance fields, and all its state lives in files.
     */
    private final StandInClusterDriver driver = new StandInClusterDriver();

    /**
     * NONE means no machines are recorded (never started, terminated, or no state file); STOPPED
     * means the machines are kept but stopped.
     */
    public enum ClusterState { NONE, RUNNING, STOPPED }

    /** What the driver knows of the cluster's machines. */
    public static class ClusterStatus {
        public String clusterId;
        public ClusterState state = ClusterState.NONE;
        /**
         * startedOn and stoppedOn are epoch milliseconds from System.currentTimeMillis, and stay 0
         * until the event first happens.
         */
        public long startedOn;
        public long stoppedOn;
        public String startedByScenarioRun;
        public String kubeConfigPath;
    }

    public static class ClusterHeadItem {
        public String id;
        public String name;
        public String type;
        public Cluster.ClusterArchitecture architecture;
        public String owner;
        public ClusterState state;
        public int usedByProjects;
        public boolean canUpdate;
        public boolean canManageUsers;

        public ClusterHeadItem(Cluster cluster) {
            id = cluster.id;
            name = cluster.name;
            type = cluster.type;
            architecture = cluster.architecture;
            owner = cluster.owner;
            try {
                // This static class builds its own driver because it cannot reach the service's.
                // If the read fails, state stays null rather than NONE.
                state = new StandInClusterDriver().readState(cluster.id).state;
            } catch (IOException e) {
                logger.warn("Cannot read the state of cluster " + cluster.id, e);
            }
        }

        public void fillPrivilegeInfo(IPermissionsService permissionsService, AuthCtx authCtx) {
            // canUpdate and canManageUsers stay false until this is called; the constructor fills
            // only the definition fields and the state.
            canUpdate = permissionsService.hasClusterPrivilege(authCtx, id, Privileges.ClusterLevelPrivilegeType.UPDATE);
            canManageUsers = permissionsService.hasClusterPrivilege(authCtx, id, Privileges.ClusterLevelPrivilegeType.MANAGE_USERS);
        }
    }

    /** The whole definition, with its state and the caller's rights. */
    public static class ClusterItem extends ClusterHeadItem {
        public Cluster cluster;

        public ClusterItem(Cluster cluster) {
            super(cluster);
            this.cluster = cluster;
        }
    }

    public List<Cluster> listUnsafe() {
        List<Cluster> ret = new ArrayList<>();
        // Each name in the folder is read back through getOrNullUnsafe, so the list follows the
        // order of listJsonNames.
        for (String id : TransactionContext.retrieve().listJsonNames(FOLDER)) ret.add(getOrNullUnsafe(id));
        return ret;
    }

    public Cluster getOrNullUnsafe(String clusterId) {
        // Ids that are blank, contain '/' or start with '.' (e.g. '../x' or 'a/b') return null,
        // just as an unknown id does, and are never turned into a path.
        if (StringUtils.isBlank(clusterId) || clusterId.contains("/") || clusterId.startsWith(".")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(FOLDER + "/" + clusterId + ".json", Cluster.class);
    }

    public Cluster getMandatoryUnsafe(String clusterId) {
        Cluster cluster = getOrNullUnsafe(clusterId);
        if (cluster == null) throw new NotFoundException("Cluster does not exist: " + clusterId);
        return cluster;
    }

    /** Saves a new definition owned by the caller, under an id made from its name when it has none. */
    public Cluster create(AuthCtx authCtx, Cluster cluster) {
        ErrorContext.checkNotEmpty(cluster.name, "name");
        if (StringUtils.isBlank(cluster.id)) {
            // Every character other than a letter, digit, '_' or '-' becomes '_'. E.g. the name
            // 'My cluster' gives 'My_cluster', then 'My_cluster_2', 'My_cluster_3' and so on while
            // the earlier ids exist.
            String base = cluster.name.replaceAll("[^A-Za-z0-9_-]", "_");
            cluster.id = base;
            for (int i = 2; getOrNullUnsafe(cluster.id) != null; i++) cluster.id = base + "_" + i;
        } else if (getOrNullUnsafe(cluster.id) != null) {
            throw ErrorContext.iaef("Cluster %s already exists", cluster.id);
        } else if (!cluster.id.matches("[A-Za-z0-9_.-]+") || cluster.id.startsWith(".")) {
            throw ErrorContext.iaef("Invalid cluster id: %s", cluster.id);
        }
        // The owner is always set to the caller, replacing any value in the request.
        cluster.owner = authCtx.getAssociatedDSSUserOrIdentifier();
        TransactionContext.retrieveWrite().writeObject(FOLDER + "/" + cluster.id + ".json", cluster);
        return cluster;
    }

    /** Saves the definition; without the right to manage its users, the owner and permissions stay as they were. */
    public Cluster saveFromUser(Cluster cluster, boolean canManageUsers) {
        Cluster existing = getMandatoryUnsafe(cluster.id);
        // The origin is always taken from the stored definition, so a save can never change it.
        cluster.origin = existing.origin;
        if (!canManageUsers) {
            cluster.owner = existing.owner;
            cluster.permissions = existing.permissions;
        }
        TransactionContext.retrieveWrite().writeObject(FOLDER + "/" + cluster.id + ".json", cluster);
        return cluster;
    }

    public Cluster delete(String clusterId) {
        Cluster cluster = getMandatoryUnsafe(clusterId);
        TransactionContext.retrieveWrite().delete(FOLDER + "/" + clusterId + ".json");
        // Driver state is removed only after the transaction commits, so a rolled-back delete
        // keeps the cluster's recorded state and files.
        TransactionContext.retrieveWrite().afterCommit(() -> driver.remove(clusterId));
        return cluster;
    }

    public ClusterStatus getStatus(String clusterId) throws IOException {
        // Checked first so that an unknown id fails with NotFoundException instead of returning a
        // fresh NONE status.
        getMandatoryUnsafe(clusterId);
        return driver.readState(clusterId);
    }

    /** Counts, for each cluster, the projects whose settings name it. */
    public void collectUsageCounts(List<ClusterHeadItem> items) {
        for (SerializedProject p : projectsService.listAllUnsafe()) {
            // Projects with no settings, no cluster settings or a non-primitive clusterId are
            // skipped. The id is compared as a string; e.g. two projects naming 'c1' add 2 to item
            // c1's usedByProjects.
            JsonElement id = p.settings == null || p.settings.cluster == null ? null : p.settings.cluster.get("clusterId");
            if (id == null || !id.isJsonPrimitive()) continue;
            for (ClusterHeadItem item : items) {
                if (item.id.equals(id.getAsString())) item.usedByProjects++;
            }
        }
    }

    /** Starts the cluster's machines; {@code scenarioRunId} names the scenario run that asks for it (null from the API). */
    public FutureResponse<Cluster> start(AuthCtx authCtx, String scenarioRunId, Cluster cluster) throws InterruptedException {
        // The driver action runs later, inside the future; scenarioRunId ends up as the status's
        // startedByScenarioRun.
        return run(authCtx, cluster, "start_cluster", "Start cluster " + cluster.name, () -> driver.start(cluster, scenarioRunId));
    }

    /** Stops the cluster's machines (terminate: removes them); forceStop records it stopped even if it was not running. */
    public FutureResponse<Cluster> stop(AuthCtx authCtx, String scenarioRunId, Cluster cluster, boolean terminate, boolean forceStop) throws InterruptedException {
        return run(authCtx, cluster, "stop_cluster", "Stop cluster " + cluster.name, () -> driver.stop(cluster, terminate, forceStop));
    }

    private interface DriverAction {
        ClusterStatus run() throws Exception;
    }

    private FutureResponse<Cluster> run(AuthCtx authCtx, Cluster cluster, String action, String displayName, DriverAction driverAction) throws InterruptedException {
        // The work runs in a future thread under the caller's auth context. The future's result is
        // the definition passed in, not re-read afterwards, and the driver's returned status is
        // dropped.
        return futureService.runFuture(new SimpleFutureThread<Cluster>(authCtx) {
            @Override
            protected Cluster compute() throws Exception {
                // Locks on the service instance, so the read-modify-write of state files by starts
                // and stops never interleaves, even across different clusters.
                synchronized (ClustersService.this) {
                    driverAction.run();
                }
                return cluster;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple(action, displayName);
                p.targets.add(new FuturePayload.FuturePayloadTarget(null, cluster.id, cluster.name, "CLUSTER"));
                return p;
            }
        }, 0, new TypeToken<FutureResponse<Cluster>>(){});
    }
}
