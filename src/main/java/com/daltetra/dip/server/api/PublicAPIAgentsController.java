/*
 * Public API endpoints that shut down, report on and wake up the kernels serving an agent saved
 * model. Each endpoint resolves the agent location from the path and authenticates the caller. It
 * then checks access and loads the saved model inside a read transaction, and closes that
 * transaction before validating the model type and version. A missing version id falls back to the
 * model's active version. Shutdown needs write configuration access, while status and wake-up need
 * only read access. Shutdown and wake-up emit their own success or failure audit events, whereas
 * status relies on its annotation.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PublicAPIAgentsController extends PublicAPIControllerBase {
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private PythonLLMServerKernelPool agentPool;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Grants access when the caller holds the project privilege on the calling project and, for an
     * agent owned by another project, that agent is exposed to the calling project. Example:
     * project A calling agent x of project B with needWrite true checks WRITE_CONF on A, then that
     * B's x is exposed to A, then WRITE_CONF on B.
     */
    private void checkAgentAccess(AuthCtx authCtx, String projectKey, AnyLoc agentRef, boolean needWrite)
            throws IOException, DKUSecurityException {

        Privileges.ProjectLevelPrivilegeType privilege = needWrite
                ? Privileges.ProjectLevelPrivilegeType.WRITE_CONF
                : Privileges.ProjectLevelPrivilegeType.READ_CONF;
        permissionsService.checkProjectPrivileges(authCtx, projectKey, privilege);

        // Only agents owned by a different project need the sharing check; for a same-project
        // agent the privilege check above is enough.
        if (!Objects.equals(agentRef.getProjectKey(), projectKey)) {
            if (!projectsService.hasExposedObjectAccess(
                    ITaggingService.TaggableType.SAVED_MODEL, authCtx, agentRef, projectKey)) {
                throw new ForbiddenObjectException("Agent %s from project %s is not shared to project %s.".formatted(
                        agentRef.getId(),
                        agentRef.getProjectKey(),
                        projectKey
                ));
            }
            // Exposure alone is enough for reading, but acting on a foreign agent's kernels in
            // write mode also requires WRITE_CONF on the owning project.
            if (needWrite) {
                permissionsService.checkProjectPrivileges(authCtx, agentRef.getProjectKey(),
                        Privileges.ProjectLevelPrivilegeType.WRITE_CONF
                );
            }
        }
    }

    /**
     * Request body for shutdown: a null versionId targets the model's active version, and force is
     * handed unchanged to the kernel pool.
     */
    public static class ShutdownRequest {
        String versionId;
        boolean force;
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/actions/shutdown", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void shutdownAgentKernel(HttpServletRequest req,
                                   @PathVariable String projectKey,
                                   @PathVariable String agentId,
                                   @RequestBody ShutdownRequest body) throws Exception {
        try {
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentId);
            SavedModel model;
            // Authentication, the access check and the model load share one read transaction,
            // which is closed before any kernel is touched, so the pool call runs without it.
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx authCtx = authService.getTicketOrKey(req);
                checkAgentAccess(authCtx, projectKey, loc, true);
                model = savedModelsDAO.getMandatoryUnsafe(loc);
            }
            ensureIsAgent(model);
            // Example: a body without versionId on a model whose active version is v2 resolves to
            // v2, and an explicit versionId is used as given.
            String parsedVersionId = body.versionId == null ? model.activeVersion : body.versionId;
            // This only verifies that the version exists; the returned version object is discarded
            // and an unknown id ends in NotFoundException.
            model.getVersion(parsedVersionId)
                    .orElseThrow(() -> new NotFoundException("Agent version '%s' does not exist".formatted(parsedVersionId)));

            agentPool.shutdownKernels(loc.getProjectKey(), loc.getId(), parsedVersionId, body.force);
            // The audit records the versionId as sent, so it is null when the active version was
            // used.
            auditTrailService.generic("agent-shutdown")
                    .with("projectKey", projectKey)
                    .with("agentId", agentId)
                    .with("versionId", body.versionId)
                    .emit();
        } catch (Exception e) {
            // Every failure, including access denial, a non-agent model and an unknown version, is
            // audited before being rethrown unchanged.
            auditTrailService.failure("agent-shutdown", e)
                    .with("projectKey", projectKey)
                    .with("agentId", agentId)
                    .with("versionId", body.versionId)
                    .emit();
            throw e;
        }
    }

    public static class StatusRequest {
        String versionId;
    }

    /**
     * Response of the status call; agentVersionId is the resolved version, so it holds the active
     * version when the request named none.
     */
    public static class StatusResponse {
        public String agentId;
        public String agentVersionId;
        public List<KernelStatus> kernels;

        private StatusResponse() {}
        public StatusResponse(String agentId, String agentVersionId, List<KernelStatus> kernels) {
            this.agentId = agentId;
            this.agentVersionId = agentVersionId;
            this.kernels = kernels;
        }

        /**
         * Per-kernel figures copied from the pool's kernel dump; startedOn and readyOn are null
         * when the dump carries no such instant.
         */
        public static class KernelStatus {
            /** epoch in milliseconds */
            public Long startedOn;
            /** epoch in milliseconds */
            public Long readyOn;
            public long nbActiveRequests;
            public int nbCancelledRequests;
            public int nbFailedRequests;
            public int nbSuccessfulRequests;

            private KernelStatus() {}

            public KernelStatus(Long startedOn, Long readyOn, long nbActiveRequests, int nbCancelledRequests, int nbFailedRequests, int nbSuccessfulRequests) {
                this.startedOn = startedOn;
                this.readyOn = readyOn;
                this.nbActiveRequests = nbActiveRequests;
                this.nbCancelledRequests = nbCancelledRequests;
                this.nbFailedRequests = nbFailedRequests;
                this.nbSuccessfulRequests = nbSuccessfulRequests;
            }
        }
    }

    /**
     * Read-only status lookup, so only READ_CONF is checked, and its auditing is declared by the
     * annotation rather than emitted inline.
     */
    @AuditedCall({
            "msgType", "agent-status",
            "projectKey", "${projectKey}",
            "agentId", "${agentId}"
    })
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/status", method = RequestMethod.GET)
    @ResponseBody
    public StatusResponse getAgentStatus(HttpServletRequest req,
                                         @PathVariable String projectKey,
                                         @PathVariable String agentId,
                                         @RequestBody StatusRequest body) throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentId);
        SavedModel model;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            checkAgentAccess(authCtx, projectKey, loc, false);
            model = savedModelsDAO.getMandatoryUnsafe(loc);
        }
        ensureIsAgent(model);
        String parsedVersionId = body.versionId == null ? model.activeVersion : body.versionId;
        model.getVersion(parsedVersionId)
                .orElseThrow(() -> new NotFoundException("Agent version '%s' does not exist".formatted(parsedVersionId)));

        // Keeps only kernels that are not DEAD and whose LLM-server descriptor matches the
        // resolved project, saved model id and version; kernels with any other descriptor type are
        // excluded, so an agent with no live kernel yields an empty list.
        List<StatusResponse.KernelStatus> kernels = agentPool.getKernelDump()
                .streamKernels()
                .filter(dump -> dump.state != KernelPool.KernelState.DEAD)
                .filter(dump -> {
                    if (dump.kernelDesc instanceof PythonLLMServerKernelPool.KernelDesc desc) {
                        return Objects.equals(loc.getProjectKey(), desc.getProjectKey())
                                && Objects.equals(loc.getId(), desc.getSavedModelId())
                                && Objects.equals(parsedVersionId, desc.getSavedModelVersionId());
                    }
                    return false;
                })
                .map(dump -> new StatusResponse.KernelStatus(
                        toEpochMillis(dump.startInstant),
                        toEpochMillis(dump.readyInstant),
                        dump.nbActiveRequests,
                        dump.nbCancelledRequests,
                        dump.nbFailedRequests,
                        dump.nbSuccessfulRequests
                ))
                .toList();

        // Uses the stored model id rather than the raw path segment.
        return new StatusResponse(model.getId(), parsedVersionId, kernels);
    }

    @Nullable
    private static Long toEpochMillis(@Nullable Instant instant) {
        // Preserves null; otherwise, for example, an instant 1.5 seconds after the epoch gives
        // 1500.
        return instant == null ? null : instant.toEpochMilli();
    }

    public static class WakeUpRequest {
        String versionId;
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}/actions/wakeup", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void wakeUpAgent(HttpServletRequest req,
                            @PathVariable String projectKey,
                            @PathVariable String agentId,
                            @RequestBody WakeUpRequest body) throws Exception {
        try {
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentId);
            // Declared outside the transaction because wakeUp needs the caller context after the
            // transaction has closed.
            AuthCtx authCtx;
            SavedModel model;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
                // Waking an agent needs only read access, unlike shutdown.
                checkAgentAccess(authCtx, projectKey, loc, false);
                model = savedModelsDAO.getMandatoryUnsafe(loc);
            }
            ensureIsAgent(model);
            String parsedVersionId = body.versionId == null ? model.activeVersion : body.versionId;
            // The found version is cast to an inline version for the pool; a version of another
            // kind raises ClassCastException, which the catch below audits and rethrows.
            SavedModel.SavedModelInlineVersion smiv = (SavedModel.SavedModelInlineVersion) model.getVersion(parsedVersionId)
                    .orElseThrow(() -> new NotFoundException("Agent version '%s' does not exist".formatted(parsedVersionId)));
            // Passes the project key of the resolved location, which differs from the path project
            // key when a shared agent from another project is woken.
            agentPool.wakeUp((DSSAuthCtx) authCtx, loc.getProjectKey(), model, smiv);
            auditTrailService.generic("agent-wake-up")
                    .with("projectKey", projectKey)
                    .with("agentId", agentId)
                    .with("versionId", body.versionId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("agent-wake-up", e)
                    .with("projectKey", projectKey)
                    .with("agentId", agentId)
                    .with("versionId", body.versionId)
                    .emit();
            throw e;
        }
    }

    /**
     * Rejects any saved model whose type is not an agent with MalformedRequestException; every
     * endpoint calls it after the read transaction has closed.
     */
    private void ensureIsAgent(SavedModel sm) {
        if (!sm.savedModelType.isAgent()) {
            throw new DKUControllerBase.MalformedRequestException("Saved model is not an agent, found type %s".formatted(sm.savedModelType));
        }
    }
}
