/*
 * Runs kubectl against one running Kubernetes cluster as a background future. Each public entry
 * point builds one or more kubectl argument lists and passes them to runKubectl. runKubectl reads
 * the cluster's kubeconfig path from its status and starts a SimpleFutureThread that executes the
 * commands in order and merges their results. The delete methods share deleteArgs, which filters
 * by namespace, labels and field selectors and can ask for a client-side dry run.
 * checkClusterUpdatePrivilegeAndArchitecture_NT is a separate check in its own read transaction:
 * it fails unless the caller holds cluster UPDATE privilege and the cluster is Kubernetes.
 */
package com.daltetra.dip.containers.exec;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

/**
 * kubectl on a running Kubernetes cluster (through the kubeconfig its driver gave it), as futures
 * whose result is the command's exit code and outputs.
 */
@Service
public class KubernetesClusterService {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ClustersService clustersService;
    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;

    /** Fails unless the caller may update the cluster and it is a Kubernetes one. */
    public void checkClusterUpdatePrivilegeAndArchitecture_NT(AuthCtx authCtx, String clusterId) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            // Privilege is checked first, then the cluster is loaded and its architecture
            // compared; either failure throws.
            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);
            Cluster cluster = clustersService.getMandatoryUnsafe(clusterId);
            if (cluster.architecture != Cluster.ClusterArchitecture.KUBERNETES) {
                throw ErrorContext.iaef("Cluster %s is not a Kubernetes cluster (%s)", clusterId, cluster.architecture);
            }
        }
    }

    public FutureResponse<DKUtils.ExecutionResults> futureRunKubectlCommand(AuthCtx authCtx, String clusterId, List<String> args) throws Exception {
        // The caller's arguments become a single command in the list.
        return runKubectl(authCtx, clusterId, "Run kubectl", List.of(args));
    }

    /** Deletes the jobs that succeeded (and failed ones with deleteFailed). */
    public FutureResponse<DKUtils.ExecutionResults> deleteFinishedJobs(AuthCtx authCtx, String clusterId, boolean dryRun, boolean deleteFailed,
            String namespace, String labelFilter) throws Exception {
        List<List<String>> commands = new ArrayList<>();
        // Succeeded jobs are always targeted; with deleteFailed, a second command matching
        // status.failed=1 runs after it in the same future.
        commands.add(deleteArgs("jobs", dryRun, namespace, labelFilter, "status.successful=1"));
        if (deleteFailed) commands.add(deleteArgs("jobs", dryRun, namespace, labelFilter, "status.failed=1"));
        return runKubectl(authCtx, clusterId, "Delete finished Kubernetes jobs", commands);
    }

    public FutureResponse<DKUtils.ExecutionResults> deleteFinishedPods(AuthCtx authCtx, String clusterId, boolean dryRun, String namespace,
            String labelFilter) throws Exception {
        // Pods in any phase other than Running, Pending or Unknown are selected, which leaves the
        // Succeeded and Failed ones.
        return runKubectl(authCtx, clusterId, "Delete finished Kubernetes pods", List.of(deleteArgs("pods", dryRun, namespace, labelFilter,
                "status.phase!=Running,status.phase!=Pending,status.phase!=Unknown")));
    }

    public FutureResponse<DKUtils.ExecutionResults> deleteAllPods(AuthCtx authCtx, String clusterId, boolean dryRun, String namespace,
            String labelFilter) throws Exception {
        // A null field selector with a blank label filter makes deleteArgs add --all, so every pod
        // in scope is deleted.
        return runKubectl(authCtx, clusterId, "Delete all Kubernetes pods", List.of(deleteArgs("pods", dryRun, namespace, labelFilter, null)));
    }

    private static List<String> deleteArgs(String kind, boolean dryRun, String namespace, String labelFilter, String fieldSelector) {
        List<String> args = new ArrayList<>(List.of("delete", kind));
        // --all is added only when nothing else narrows the selection: kind pods with a blank
        // label filter and namespace and no selector gives delete pods --all --all-namespaces.
        if (StringUtils.isBlank(labelFilter) && fieldSelector == null) args.add("--all");
        // A blank namespace widens the command to every namespace instead of the current one.
        args.addAll(StringUtils.isBlank(namespace) ? List.of("--all-namespaces") : List.of("-n", namespace));
        if (StringUtils.isNotBlank(labelFilter)) args.addAll(List.of("-l", labelFilter));
        if (fieldSelector != null) args.add("--field-selector=" + fieldSelector);
        // A client-side dry run makes kubectl print what it would delete without deleting it.
        if (dryRun) args.add("--dry-run=client");
        return args;
    }

    /** Runs the commands one after the other; the result joins their outputs, with the first non-zero exit code. */
    private FutureResponse<DKUtils.ExecutionResults> runKubectl(AuthCtx authCtx, String clusterId, String displayName, List<List<String>> commands) throws Exception {
        String kubeConfig;
        try (Transaction t = transactionService.beginRead()) {
            // Only the kubeconfig path is read inside the transaction; the future captures the
            // path and uses it after the transaction closes.
            kubeConfig = clustersService.getStatus(clusterId).kubeConfigPath;
        }
        // A null path is treated as a stopped cluster and fails before any future starts, so the
        // caller gets the error directly.
        if (kubeConfig == null) throw ErrorContext.iaef("Cluster %s is not running", clusterId);
        return futureService.runFuture(new SimpleFutureThread<DKUtils.ExecutionResults>(authCtx) {
            @Override
            protected DKUtils.ExecutionResults compute() throws Exception {
                DKUtils.ExecutionResults ret = new DKUtils.ExecutionResults();
                // Outputs are set to empty strings first so the appends below start from known
                // text.
                ret.out = "";
                ret.err = "";
                for (List<String> args : commands) {
                    DKUtils.ExecutionResults r = DKUtils.execAndGetResults(ContainerExecUtils.kubectlCommand(kubeConfig, args));
                    // Every command runs even after a failure, and the first non-zero code is
                    // kept: exit codes 0, 1, 2 give 1.
                    if (ret.rv == 0) ret.rv = r.rv;
                    ret.out += r.out;
                    ret.err += r.err;
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload p = FuturePayload.newSimple("kubectl", displayName);
                // The payload names the cluster as its target, with type CLUSTER.
                p.targets.add(new FuturePayload.FuturePayloadTarget(null, clusterId, clusterId, "CLUSTER"));
                return p;
            }
        }, 0, new TypeToken<FutureResponse<DKUtils.ExecutionResults>>(){});
    }
}
