/*
 * Exposes admin REST endpoints for clusters: list, read, status, delete, create, save, start and
 * stop, plus Kubernetes operations that run kubectl or delete jobs and pods. Most handlers
 * authenticate the caller inside a transaction, check a cluster or global permission, delegate to
 * ClustersService, commit if they wrote, and write the result as JSON. Start, stop and the
 * Kubernetes operations get a FutureResponse and block on FutureService for its final result; for
 * start and stop that wait happens after their read transaction closes. The Kubernetes handlers
 * call getAuthCtx_NT, so only authentication runs in a short read transaction and the checks and
 * waits run outside it. Create emits its own audit events, whereas the other endpoints declare
 * audit fields through annotations.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClustersService;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesClusterService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/admin/clusters")
public class PublicAPIClustersController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    /**
     * Provides read transactions through beginRead() for queries and write transactions through
     * beginWriteForAPI(req) for the endpoints that change clusters.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private ClustersService clustersService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private FutureService futureService;
    @Autowired private KubernetesClusterService kubernetesClusterService;

    @AuditedCall({"msgType", "clusters-list"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            // The cast gives access to getPermissions(), which feeds the global gate below.
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);

            // Either permission passes this gate; a caller with neither gets a SecurityException
            // before any cluster is read. A caller allowed only to create clusters still passes,
            // then sees only the clusters for which the per-cluster access check below succeeds.
            if (!authCtx.getPermissions().mayCreateClusters() && !authCtx.getPermissions().mayManageClusters()) {
                throw new SecurityException("You may not manage clusters");
            }

            List<ClustersService.ClusterHeadItem> items = Lists.newArrayList();
            // listUnsafe is not filtered by caller, so visibility is decided per cluster here with
            // hasAnyClusterAccess.
            for (Cluster cluster : clustersService.listUnsafe()) {
                if(permissionsService.hasAnyClusterAccess(authCtx, cluster.id)) {
                    ClustersService.ClusterHeadItem clusterHeadItem = new ClustersService.ClusterHeadItem(cluster);
                    clusterHeadItem.fillPrivilegeInfo(permissionsService, authCtx);
                    items.add(clusterHeadItem);
                }
            }

            // Usage counts are collected only for the clusters that survived the filter.
            clustersService.collectUsageCounts(items);

            writeJSON(resp, items);
        }
    }

    @AuditedCall({"msgType", "clusters-get", "clusterId", "${clusterId}"})
    @RequestMapping(value="/{clusterId:.+}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Reading a single cluster requires the UPDATE privilege, which is stricter than the
            // any-access test used when listing.
            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);

            final Cluster cluster = clustersService.getMandatoryUnsafe(clusterId);

            final ClustersService.ClusterItem clusterItem = new ClustersService.ClusterItem(cluster);
            clusterItem.fillPrivilegeInfo(permissionsService, authCtx);

            writeJSON(resp, clusterItem);
        }
    }

    @AuditedCall({"msgType", "clusters-get-status", "clusterId", "${clusterId}"})
    @RequestMapping(value = "/{clusterId}/status", method = RequestMethod.GET)
    public void getStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);

            final ClustersService.ClusterStatus status = clustersService.getStatus(clusterId);

            writeJSON(resp, status);
        }
    }

    @AuditedCall({"msgType", "clusters-delete", "clusterId", "${clusterId}"})
    @RequestMapping(value="/{clusterId:.+}", method=RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);

            // delete returns the removed cluster, whose name goes into the commit message.
            final Cluster cluster = clustersService.delete(clusterId);

            // Changes are committed only here, after the permission check and the delete
            // succeeded; an exception earlier leaves the transaction uncommitted when it closes.
            t.commit("Delete cluster " + cluster.name);
        }
    }

    /**
     * No annotation-driven audit here: the method emits success and failure events itself.
     */
    @AuditInline
    @RequestMapping(value="/", method=RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is parsed before the try-with-resources, so a parse error reaches neither the
        // transaction nor the failure audit in the catch below.
        Cluster cluster = getRequestBodyAs(req, Cluster.class);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);

            if (!authCtx.getPermissions().mayCreateClusters()) {
                throw new SecurityException("You may not create clusters");
            }

            // Whatever origin the request body carried is replaced by a manual origin built from
            // the caller.
            cluster.origin = Cluster.ClusterOrigin.makeManual(authCtx);
            // cluster is reassigned to the object returned by create, whose id and name feed the
            // commit message, the response and the success audit.
            cluster = clustersService.create(authCtx, cluster);
            t.commit("Create cluster " + cluster.name);

            writeJSON(resp, cluster);
            auditTrailService.generic("clusters-create").with("clusterId", cluster.id).emit();
        }
        catch(Exception e) {
            // If create threw, cluster still refers to the request body, so the audited id is
            // whatever the body supplied, possibly null.
            auditTrailService.failure("clusters-create", e).with("clusterId", cluster.id).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "clusters-save", "clusterId", "${clusterId}"})
    @RequestMapping(value="/{clusterId:.+}", method=RequestMethod.PUT)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId) throws Exception {
        Cluster cluster = getRequestBodyAs(req, Cluster.class);
        // The id from the URL overrides any id in the body, so the update always targets the
        // cluster named in the path.
        cluster.id = clusterId;

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, cluster.id, Privileges.ClusterLevelPrivilegeType.UPDATE);

            // Whether the caller holds MANAGE_USERS on this cluster is passed to saveFromUser as a
            // flag; UPDATE alone was enough to get here.
            cluster = clustersService.saveFromUser(cluster, permissionsService.hasClusterPrivilege(authCtx, cluster.id, Privileges.ClusterLevelPrivilegeType.MANAGE_USERS));

            final ClustersService.ClusterItem clusterItem = new ClustersService.ClusterItem(cluster);
            clusterItem.fillPrivilegeInfo(permissionsService, authCtx);

            // The response is written before the commit on the next line.
            writeJSON(resp, clusterItem);

            t.commit("Save cluster " + cluster.name);
        }
    }

    @AuditedCall({"msgType", "clusters-start", "clusterId", "${clusterId}"})
    @RequestMapping(value="/{clusterId}/actions/start", method=RequestMethod.POST)
    public void start(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId) throws Exception {
        FutureResponse<Cluster> fr;
        // Only the lookup and the launch run inside the read transaction; the closing brace ends
        // it before the potentially long wait.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);

            final Cluster cluster = clustersService.getMandatoryUnsafe(clusterId);

            fr = clustersService.start(authCtx, null, cluster);
        }

        // Blocks until the future reports its final response, then returns its result cluster as
        // JSON.
        fr = futureService.waitForFinalResponse(fr);
        writeJSON(resp, fr.result);
    }

    @AuditedCall({"msgType", "clusters-stop", "clusterId", "${clusterId}"})
    @RequestMapping(value="/{clusterId}/actions/stop", method=RequestMethod.POST)
    public void stop(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId, @RequestParam(required=false, defaultValue = "true") boolean terminate, @RequestParam(required=false, defaultValue = "false") boolean forceStop) throws Exception {
        FutureResponse<Cluster> fr;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            permissionsService.checkClusterPrivileges(authCtx, clusterId, Privileges.ClusterLevelPrivilegeType.UPDATE);

            final Cluster cluster = clustersService.getMandatoryUnsafe(clusterId);

            fr = clustersService.stop(authCtx, null, cluster, terminate, forceStop);
        }

        fr = futureService.waitForFinalResponse(fr);
        writeJSON(resp, fr.result);
    }

    /**
     * JSON view of a command execution, copying the return code, standard output and standard
     * error into readable field names.
     */
    public static class KubectlExecutionResult {
        public int returnValue;
        public String output;
        public String error;

        public KubectlExecutionResult(DKUtils.ExecutionResults results) {
            this.returnValue = results.rv;
            this.output = results.out;
            this.error = results.err;
        }
    }

    public static class KubectlCommandRequest {
        /**
         * The whole command line arrives as one string and is split into arguments by
         * KubectlHelper.parseCommand.
         */
        public String args;
    }

    @AuditedCall({"msgType", "clusters-k8s-kubectl-command", "clusterId", "${clusterId}", "request", "${request}"})
    @RequestMapping(value="/{clusterId}/k8s/actions/run-kubectl", method=RequestMethod.POST)
    public void runKubectlCommand(HttpServletRequest req, HttpServletResponse resp, @PathVariable String clusterId, @RequestBody KubectlCommandRequest request) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        // Arbitrary kubectl commands need global admin in addition to the cluster update and
        // architecture check; the delete endpoints below skip the admin check.
        permissionsService.checkAdmin(authCtx);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);

        // Validation comes after the permission checks, so an unauthorized caller is rejected
        // before the body is examined.
        if(request == null || request.args == null) {
            throw ErrorContext.iae("Kubectl arguments missing from request body");
        }

        // Arguments are parsed, the command is started as a future, the final result is awaited,
        // and the raw execution results are wrapped for JSON.
        writeJSON(resp, new KubectlExecutionResult(waitForKubectlResponse(kubernetesClusterService.futureRunKubectlCommand(authCtx, clusterId, KubectlHelper.parseCommand(request.args)))));
    }

    /**
     * JSON result of a delete command: success is true only for return code 0, the deleted list is
     * filled only on success, and the raw output is kept under debug either way.
     */
    public static class DeleteExecutionResult {
        public boolean success;
        public List<String> deleted = new ArrayList<>();
        public DebugInfo debug = new DebugInfo();

        public DeleteExecutionResult(DKUtils.ExecutionResults results) {
            this.success = results.rv == 0;
            debug.returnValue = results.rv;
            debug.stdout = results.out;
            debug.stderr = results.err;

            if(success) {
                deleted = parseOutputToList(results.out);
            }
        }

        // Each output line names the deleted resource between double quotes
        private List<String> parseOutputToList(String out) {
            // For example, output beginning "No resources found" yields an empty list instead of a
            // one-element list built from that message.
            if(out.startsWith("No resources found")) {
                return new ArrayList<>();
            }

            // Splitting uses the platform line separator; for a line such as pod "a-1" deleted,
            // substringBetween yields a-1, and a line without quotes yields null.
            return Arrays.stream(out.split(System.lineSeparator())).map(line -> StringUtils.substringBetween(line, "\"")).collect(Collectors.toList());
        }

        private static class DebugInfo {
            public int returnValue;
            public String stdout;
            public String stderr;
        }
    }

    @AuditedCall({"msgType", "clusters-k8s-delete-finished-jobs", "clusterId", "${clusterId}", "deleteFailed", "${deleteFailed}"})
    @RequestMapping(value="/{clusterId}/k8s/jobs/actions/delete-finished", method=RequestMethod.POST)
    public void deleteFinishedJobs(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String clusterId,
                                   @RequestParam(required = false, defaultValue = "false") boolean deleteFailed,
                                   @RequestParam(required = false, defaultValue = "true") boolean dryRun,
                                   @RequestParam(required = false) String namespace,
                                   @RequestParam(required = false) String labelFilter) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);

        // The service takes dryRun before deleteFailed, which is the reverse of this method's
        // parameter order.
        writeJSON(resp, waitForDeleteResponse(kubernetesClusterService.deleteFinishedJobs(authCtx, clusterId, dryRun, deleteFailed, namespace, labelFilter)));
    }

    @AuditedCall({"msgType", "clusters-k8s-delete-finished-pods", "clusterId", "${clusterId}"})
    @RequestMapping(value="/{clusterId}/k8s/pods/actions/delete-finished", method=RequestMethod.POST)
    public void deleteFinishedPods(HttpServletRequest req, HttpServletResponse resp,
                                   @PathVariable String clusterId,
                                   @RequestParam(required = false, defaultValue = "true") boolean dryRun,
                                   @RequestParam(required = false) String namespace,
                                   @RequestParam(required = false) String labelFilter) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);

        writeJSON(resp, waitForDeleteResponse(kubernetesClusterService.deleteFinishedPods(authCtx, clusterId, dryRun, namespace, labelFilter)));
    }

    @AuditedCall({"msgType", "clusters-k8s-delete-all-pods", "clusterId", "${clusterId}"})
    @RequestMapping(value="/{clusterId}/k8s/pods/actions/delete-all", method=RequestMethod.POST)
    public void deleteAllPods(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String clusterId,
                              @RequestParam(required = false, defaultValue = "true") boolean dryRun,
                              @RequestParam(required = false) String namespace,
                              @RequestParam(required = false) String labelFilter) throws Exception {
        AuthCtx authCtx = getAuthCtx_NT(req);
        kubernetesClusterService.checkClusterUpdatePrivilegeAndArchitecture_NT(authCtx, clusterId);

        writeJSON(resp, waitForDeleteResponse(kubernetesClusterService.deleteAllPods(authCtx, clusterId, dryRun, namespace, labelFilter)));
    }

    /**
     * Blocks on FutureService until the final response and unwraps its execution results for
     * either wrapper type.
     */
    private DKUtils.ExecutionResults waitForKubectlResponse(FutureResponse<DKUtils.ExecutionResults> kubectlFutureResponse) throws Exception {
        kubectlFutureResponse = futureService.waitForFinalResponse(kubectlFutureResponse);
        return kubectlFutureResponse.result;
    }

    private DeleteExecutionResult waitForDeleteResponse(FutureResponse<DKUtils.ExecutionResults> kubectlFutureResponse) throws Exception {
        return new DeleteExecutionResult(waitForKubectlResponse(kubectlFutureResponse));
    }

    /**
     * The read transaction covers only authentication and closes on return, so the Kubernetes
     * checks, commands and waits in the callers run outside any transaction.
     */
    private AuthCtx getAuthCtx_NT(HttpServletRequest req) throws DKUSecurityException {
        try (Transaction ignored = transactionService.beginRead()) {
            return authService.getTicketOrKey(req);
        }
    }
}
