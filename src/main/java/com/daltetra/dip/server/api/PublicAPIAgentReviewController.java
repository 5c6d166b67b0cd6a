/*
 * Serves agent reviews and their tests, runs, results, human reviews and trait overrides as public
 * HTTP endpoints under /publicapi/projects/{projectKey}/agent-reviews. Handlers share one shape:
 * reject a body whose key or id disagrees with the URL, open a transaction from
 * TransactionService, resolve the caller with MetaAuthService.getTicketOrKey, check a project or
 * agent-review permission, then delegate to AgentReviewCRUDService or AgentReviewService. Review
 * list and get run their CRUD call inside the read transaction, and review upsert and delete run
 * inside a write transaction they commit. The remaining handlers close the read transaction right
 * after the checks and call AgentReviewService outside it. Audit events come from @AuditedCall
 * templates, except on @AuditInline handlers, which emit their own event through
 * AuditTrailService.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.agentreview.AgentReview;
import com.daltetra.dip.agentreview.AgentReviewCRUDService;
import com.daltetra.dip.agentreview.AgentReviewCreateTestsFromDatasetRequest;
import com.daltetra.dip.agentreview.AgentReviewCreateTestsFromDatasetResult;
import com.daltetra.dip.agentreview.AgentReviewExportTestsToDatasetRequest;
import com.daltetra.dip.agentreview.AgentReviewExportTestsToDatasetResult;
import com.daltetra.dip.agentreview.AgentReviewHumanReview;
import com.daltetra.dip.agentreview.AgentReviewResult;
import com.daltetra.dip.agentreview.AgentReviewRun;
import com.daltetra.dip.agentreview.AgentReviewService;
import com.daltetra.dip.agentreview.AgentReviewTest;
import com.daltetra.dip.agentreview.AgentReviewTrait;
import com.daltetra.dip.agentreview.AgentReviewTraitOverride;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.DatasetLocUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller whose endpoints reuse streamJSONArray from PublicAPIControllerBase for the two
 * listings that write JSON straight to the servlet response instead of returning a body.
 */
@Controller
public class PublicAPIAgentReviewController extends PublicAPIControllerBase {

    /**
     * In this controller, tests, runs, results, human reviews, trait overrides and the
     * agent-review write check go through this service, while review definitions go through
     * agentReviewCRUDService.
     */
    private final AgentReviewService agentReviewService;
    private final AgentReviewCRUDService agentReviewCRUDService;
    /**
     * Every handler opens a transaction here, a read one for checks or a write one for review
     * upsert and delete.
     */
    private final TransactionService transactionService;
    /**
     * Turns the incoming request into an AuthCtx via getTicketOrKey, which every permission check
     * below needs.
     */
    private final MetaAuthService authService;
    private final ProjectsService projectsService;
    private final AuditTrailService auditTrailService;

    /**
     * Single constructor, so Spring supplies every collaborator through it and the fields can stay
     * final.
     */
    public PublicAPIAgentReviewController(AgentReviewService agentReviewService,
                                          AgentReviewCRUDService agentReviewCRUDService,
                                          TransactionService transactionService,
                                          MetaAuthService authService,
                                          ProjectsService projectsService,
                                          AuditTrailService auditTrailService) {
        this.agentReviewService = agentReviewService;
        this.agentReviewCRUDService = agentReviewCRUDService;
        this.transactionService = transactionService;
        this.authService = authService;
        this.projectsService = projectsService;
        this.auditTrailService = auditTrailService;
    }

    /**
     * Lists the project's reviews with READ_CONF; the check and the listing share one read
     * transaction, which the try-with-resources closes after the return value has been computed.
     */
    @AuditedCall(value = {"msgType", "agentreview-review-list", "projectKey", "${projectKey}"})
    @RequestMapping(value= "/publicapi/projects/{projectKey}/agent-reviews/reviews", method=RequestMethod.GET)
    @ResponseBody
    public List<AgentReview> listAgentReviews(HttpServletRequest req, @PathVariable String projectKey) throws DKUSecurityException, IOException {
        // The transaction variable is never read; the try block exists only to bound the read
        // transaction around the check and the lookup.
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return agentReviewCRUDService.list(projectKey);
        }
    }

    /**
     * Creates or updates a review from the request body and returns the saved review, after a
     * WRITE_CONF check on the project named in the URL.
     */
    @AuditedCall(value = {"msgType", "agentreview-review-upsert", "projectKey", "${projectKey}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/agent-reviews/reviews", method=RequestMethod.POST)
    @ResponseBody
    public AgentReview upsertAgentReview(HttpServletRequest req,
                                         @PathVariable String projectKey,
                                         @RequestBody AgentReview agentReview
    ) throws DKUSecurityException, IOException, CodedException, LicenseRestrictionException {
        // Runs before any authentication or transaction work; Objects.equals makes a body with a
        // null projectKey a mismatch, so it is rejected like a body naming another project, and a
        // WRITE_CONF check on the URL project cannot then save into a different one.
        if (!Objects.equals(projectKey, agentReview.projectKey)) {
            throw new IllegalArgumentException("Project key in URL and in body must be the same");
        }
        final AgentReview savedAgentReview;
        // beginWriteForAPI takes the request itself, and the caller is read back with t.getUser(),
        // so the permission check and the upsert both use the identity the write transaction was
        // opened for.
        try (var t = transactionService.beginWriteForAPI(req)) {
            projectsService.checkPerm(t.getUser(), projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The object returned by the CRUD service, not the request body, is what the caller
            // receives, so any changes the service applies while saving are visible in the
            // response.
            savedAgentReview = agentReviewCRUDService.upsertAgentReview(t.getUser(), agentReview, false);
            // Commit is reached only when checkPerm and the upsert both return normally; an
            // exception from either skips it while the try still closes the transaction.
            t.commit("Saved agent review %s in project %s ".formatted(agentReview.name, projectKey));
        }
        // Declared final outside the try so the saved review can be returned after the transaction
        // has been committed and closed.
        return savedAgentReview;
    }

    /**
     * Returns one review by id with READ_CONF, using getMandatory, the same lookup other handlers
     * call just to confirm that a review exists before acting on it.
     */
    @AuditedCall(value = {"msgType", "agentreview-review-get", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}", method=RequestMethod.GET)
    @ResponseBody
    public AgentReview getAgentReview(HttpServletRequest req,
                                      @PathVariable String projectKey,
                                      @PathVariable String agentReviewId
    ) throws DKUSecurityException, CodedException, IOException {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return agentReviewCRUDService.getMandatory(projectKey, agentReviewId);
        }
    }

    /**
     * Deletes a review with WRITE_CONF inside a write transaction; unlike the upsert, the caller
     * is resolved from the request with getTicketOrKey rather than taken from the transaction.
     */
    @AuditedCall(value = {"msgType", "agentreview-review-delete", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value="/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}", method=RequestMethod.DELETE)
    @ResponseBody
    public void deleteAgentReview(HttpServletRequest req,
                                  @PathVariable String projectKey,
                                  @PathVariable String agentReviewId)
        throws DKUSecurityException, CodedException, IOException, SQLException {
        try (var t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Clearing runs before delete so both calls fall inside the same write transaction,
            // ahead of the single commit below; if either throws, the commit is never reached.
            agentReviewCRUDService.clearAgentReviewForDeletion(projectKey, agentReviewId);
            agentReviewCRUDService.delete(authCtx, projectKey, agentReviewId, Collections.emptySet());
            // The message names the review by id because this handler never loads the review and
            // so has no name to show.
            t.commit("Deleted agent review %s in project %s ".formatted(agentReviewId, projectKey));
        }
    }

    @AuditedCall(value = {"msgType", "agentreview-test-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/tests", method = RequestMethod.GET)
    public void listTests(HttpServletRequest req,
                          HttpServletResponse resp,
                          @PathVariable String projectKey,
                          @PathVariable String agentReviewId,
                          @RequestParam(required = false) List<String> testIds) throws DKUSecurityException, IOException {
        // Only the READ_CONF check runs inside the read transaction; it closes before streaming
        // starts.
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Streaming happens after the transaction is closed, so a long response does not keep the
        // read transaction open.
        streamJSONArray(resp, agentReviewService.streamTests(projectKey, agentReviewId, testIds));
    }

    /**
     * Fetches a test by its own id under the project, with READ_CONF; the URL carries no review
     * id, so the lookup is scoped by project and test id alone.
     */
    @AuditedCall(value = {"msgType", "agentreview-test-get", "projectKey", "${projectKey}", "testId", "${testId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/tests/{testId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentReviewTest getTest(HttpServletRequest req,
                                   @PathVariable String projectKey,
                                   @PathVariable String testId) throws DKUSecurityException, SQLException {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.getTest(projectKey, testId);
    }

    /**
     * Creates a test for an existing review; the body must name the URL project, and the caller
     * needs the agent-review write permission.
     */
    @AuditedCall(value = {"msgType", "agentreview-test-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/tests", method = RequestMethod.POST)
    @ResponseBody
    public AgentReviewTest createTest(HttpServletRequest req,
                                      @PathVariable String projectKey,
                                      @RequestBody AgentReviewTest test) throws DKUSecurityException, SQLException, IOException, CodedException {
        if (!Objects.equals(projectKey, test.projectKey)) {
            throw new IllegalArgumentException("Project key in URL and in body must be the same");
        }
        // Declared outside the try so the caller resolved inside the read transaction can still be
        // handed to createTest after the transaction closes.
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
            // The returned review is discarded; getMandatory is called only to confirm that the
            // review named by test.agentReviewId exists, using test.projectKey, which the check
            // above made equal to projectKey.
            agentReviewCRUDService.getMandatory(test.projectKey, test.agentReviewId);
        }
        // The creation itself runs outside the read transaction, after the checks have passed.
        return agentReviewService.createTest(authCtx, test);
    }

    /**
     * Starts creating tests for a review from rows of a dataset and returns the FutureResponse the
     * service produces, without waiting here for the import to finish.
     */
    @AuditedCall(value = {"msgType", "agentreview-test-create-from-dataset", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "fullDatasetName", "${fullDatasetName}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/tests/actions/create-from-dataset", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AgentReviewCreateTestsFromDatasetResult> createTestsFromDataset(HttpServletRequest req,
                                                                                          @PathVariable String projectKey,
                                                                                          @PathVariable String agentReviewId,
                                                                                          @RequestParam String fullDatasetName,
                                                                                          @RequestBody AgentReviewCreateTestsFromDatasetRequest request) throws Exception {
        // Resolved from fullDatasetName with projectKey as the context before any transaction
        // opens, so the same DatasetLoc drives both the read-access check and the import.
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, fullDatasetName);

        AuthCtx authCtx;
        // Three checks must all pass in this order: the caller may write agent reviews, the target
        // review exists, and the caller can read the source dataset.
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
            agentReviewCRUDService.getMandatory(projectKey, agentReviewId);
            projectsService.checkDatasetReadAccessRegardlessOfContext(authCtx, datasetLoc);
        }

        // The caller and the resolved dataset location are passed on so the service works on
        // exactly what was checked.
        return agentReviewService.createTestsFromDataset(authCtx, projectKey, agentReviewId, datasetLoc, request);
    }

    /**
     * Exports a review's tests into a dataset and returns the FutureResponse the service produces;
     * the dataset is resolved against projectKey as in createTestsFromDataset.
     */
    @AuditedCall(value = {"msgType", "agentreview-test-export-to-dataset", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "fullDatasetName", "${fullDatasetName}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/tests/actions/export-to-dataset", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AgentReviewExportTestsToDatasetResult> exportTestsToDataset(HttpServletRequest req,
                                                                                      @PathVariable String projectKey,
                                                                                      @PathVariable String agentReviewId,
                                                                                      @RequestParam String fullDatasetName,
                                                                                      @RequestBody AgentReviewExportTestsToDatasetRequest request) throws Exception {
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, fullDatasetName);

        AuthCtx authCtx;
        // This export asks for WRITE_CONF on the project through checkPerm instead of
        // checkAgentReviewWritePermission, then confirms that the review exists.
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            agentReviewCRUDService.getMandatory(projectKey, agentReviewId);
            // hasPermissionRegardlessOfContext returns a boolean rather than throwing, so a
            // missing WRITE mode on the target dataset is turned here into a DKUSecurityException
            // naming the dataset's full name.
            if (!projectsService.hasPermissionRegardlessOfContext(authCtx, projectKey, ITaggingService.TaggableType.DATASET, datasetLoc.getFullName(), SerializedProject.ReaderAuthorization.Mode.WRITE)) {
                throw new DKUSecurityException("You do not have write access to dataset " + datasetLoc.getFullName());
            }
        }

        // Called only after the transaction is closed and every check has passed.
        return agentReviewService.exportTestsToDataset(authCtx, projectKey, agentReviewId, datasetLoc, request);
    }

    /**
     * Deletes a test by id once the agent-review write permission passes; the test is not looked
     * up first, so the service decides what an unknown id does.
     */
    @AuditedCall(value = {"msgType", "agentreview-test-delete", "projectKey", "${projectKey}", "testId", "${testId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/tests/{testId}", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteTest(HttpServletRequest req,
                           @PathVariable String projectKey,
                           @PathVariable String testId) throws DKUSecurityException, SQLException {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        agentReviewService.deleteTest(projectKey, testId);
    }

    /**
     * Updates a test; the audit event is built by hand because the permission check and the audit
     * keys take the project key from the request body, and no projectKey parameter is bound from
     * the path.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/tests/{testId}", method = RequestMethod.PUT)
    @ResponseBody
    public AgentReviewTest updateTest(HttpServletRequest req,
                                      @PathVariable String testId,
                                      @RequestBody AgentReviewTest test) throws DKUSecurityException, SQLException {
        // A body whose id differs from the URL, null included, is rejected before any transaction
        // opens.
        if (!Objects.equals(testId, test.id)) {
            throw new IllegalArgumentException("Test id in URL and in body must be the same");
        }
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // Checked against test.projectKey, the project stated in the request body.
            agentReviewService.checkAgentReviewWritePermission(authCtx, test.projectKey);
        }
        // Emitted only once the permission check has passed and before the update runs, so a
        // failing update still leaves an audit entry.
        auditTrailService.generic("agentreview-test-update")
                .with("projectKey", test.projectKey)
                .with("testId", test.id)
                .emit();
        // The service receives the whole body, so every field the caller sends reaches updateTest.
        return agentReviewService.updateTest(authCtx, test);
    }

    /**
     * Lists the runs of one review with READ_CONF; the review id from the path is passed straight
     * to the service without an existence check here.
     */
    @AuditedCall(value = {"msgType", "agentreview-run-list", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentReviewRun> listRuns(HttpServletRequest req,
                                         @PathVariable String projectKey,
                                         @PathVariable String agentReviewId) throws DKUSecurityException, SQLException {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listRuns(projectKey, agentReviewId);
    }

    /**
     * Returns one run addressed by project, review and run id, with READ_CONF on the project.
     */
    @AuditedCall(value = {"msgType", "agentreview-run-get", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs/{runId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentReviewRun getRun(HttpServletRequest req,
                                 @PathVariable String projectKey,
                                 @PathVariable String agentReviewId,
                                 @PathVariable String runId) throws DKUSecurityException, SQLException {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.getRun(projectKey, agentReviewId, runId);
    }

    /**
     * Deletes a run once the agent-review write permission passes; the run is not loaded first.
     */
    @AuditedCall(value = {"msgType", "agentreview-run-delete", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs/{runId}", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteRun(HttpServletRequest req,
                          @PathVariable String projectKey,
                          @PathVariable String agentReviewId,
                          @PathVariable String runId) throws DKUSecurityException, SQLException {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        agentReviewService.deleteRun(projectKey, agentReviewId, runId);
    }

    /**
     * Starts a run of the review; wait defaults to true when the parameter is missing, and testIds
     * and runName are null when absent.
     */
    @AuditedCall(value = {"msgType", "agentreview-run-execute", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs", method = RequestMethod.POST)
    @ResponseBody
    public AgentReviewRun performRun(HttpServletRequest req,
                                     @PathVariable String projectKey,
                                     @PathVariable String agentReviewId,
                                     @RequestParam(required = false) List<String> testIds,
                                     @RequestParam(required = false, defaultValue = "true") boolean wait,
                                     @RequestParam(required = false) String runName) throws Exception {
        AuthCtx authCtx;
        // Only resolution and the write check run in the read transaction; the run is started
        // after it has closed.
        try (var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // The caller's AuthCtx goes to the service together with the optional test list, the wait
        // flag and the run name.
        return agentReviewService.performRun_NT(authCtx, projectKey, agentReviewId, testIds, wait, false, runName);
    }

    /**
     * Re-runs an earlier run, which is named by the runId query parameter rather than a path
     * segment; permission is WRITE_CONF on the project instead of the agent-review write check
     * used by performRun.
     */
    @AuditedCall(value = {"msgType", "agentreview-rerun-execute", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs/actions/rerun", method = RequestMethod.POST)
    @ResponseBody
    public AgentReviewRun rerun(HttpServletRequest req,
                                @PathVariable String projectKey,
                                @PathVariable String agentReviewId,
                                @RequestParam String runId,
                                @RequestParam(required = false, defaultValue = "true") boolean wait,
                                @RequestParam(required = false) String runName) throws Exception {
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Argument order differs from performRun_NT: the two flags come before runId and runName
        // here.
        return agentReviewService.rerun_NT(authCtx, projectKey, agentReviewId, wait, false, runId, runName);
    }

    /**
     * Aborts a run after the agent-review write check and returns the run as the service reports
     * it after the abort request.
     */
    @AuditedCall(value = {"msgType", "agentreview-run-abort", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs/{runId}/actions/abort", method = RequestMethod.POST)
    @ResponseBody
    public AgentReviewRun abortRun(HttpServletRequest req,
                                   @PathVariable String projectKey,
                                   @PathVariable String agentReviewId,
                                   @PathVariable String runId) throws Exception {
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        return agentReviewService.abortRun(authCtx, projectKey, agentReviewId, runId);
    }

    /**
     * Renames a run to the required newName query parameter after a WRITE_CONF check; the AuthCtx
     * is used only for that check and is not passed to renameRun.
     */
    @AuditedCall(value = {"msgType", "agentreview-run-rename", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs/{runId}/actions/rename", method = RequestMethod.POST)
    @ResponseBody
    public AgentReviewRun renameRun(HttpServletRequest req,
                                    @PathVariable String projectKey,
                                    @PathVariable String agentReviewId,
                                    @PathVariable String runId,
                                    @RequestParam String newName) throws DKUSecurityException, SQLException {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
        }
        return agentReviewService.renameRun(projectKey, agentReviewId, runId, newName);
    }

    /**
     * Lists the traits of one run with READ_CONF; the audit template records the run id under the
     * key run.
     */
    @AuditedCall(value = {"msgType", "agentreview-run-traits", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "run", "${runId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/reviews/{agentReviewId}/runs/{runId}/traits", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentReviewTrait> getRunTraits(HttpServletRequest req,
                                               @PathVariable String projectKey,
                                               @PathVariable String agentReviewId,
                                               @PathVariable String runId) throws Exception {
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listTraitsForRun(projectKey, agentReviewId, runId);
    }

    @AuditedCall(value = {"msgType", "agentreview-result-list", "projectKey", "${projectKey}", "agentReviewId", "${agentReviewId}", "runId", "${runId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/results", method = RequestMethod.GET)
    public void listResults(HttpServletRequest req,
                            HttpServletResponse resp,
                            @PathVariable String projectKey,
                            @RequestParam String agentReviewId,
                            @RequestParam String runId) throws DKUSecurityException, SQLException, IOException {
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        // Runs after the READ_CONF check and the read transaction have finished.
        streamJSONArray(resp, agentReviewService.streamResults(projectKey, agentReviewId, runId));
    }

    /**
     * Returns one result by id under the project, with READ_CONF; no review or run id is needed to
     * address it.
     */
    @AuditedCall(value = {"msgType", "agentreview-result-get", "projectKey", "${projectKey}", "resultId", "${resultId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/results/{resultId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentReviewResult getResult(HttpServletRequest req,
                                       @PathVariable String projectKey,
                                       @PathVariable String resultId) throws DKUSecurityException, SQLException {
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.getResult(projectKey, resultId);
    }

    /**
     * Lists the human reviews attached to the result named by the required resultId query
     * parameter, with READ_CONF.
     */
    @AuditedCall(value = {"msgType", "agentreview-human-review-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/human-reviews", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentReviewHumanReview> listHumanReviews(HttpServletRequest req,
                                                         @PathVariable String projectKey,
                                                         @RequestParam String resultId) throws DKUSecurityException, SQLException {
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listHumanReviews(projectKey, resultId);
    }

    /**
     * Returns one human review by id under the project, with READ_CONF.
     */
    @AuditedCall(value = {"msgType", "agentreview-human-review-get", "projectKey", "${projectKey}", "humanReviewId", "${humanReviewId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/human-reviews/{humanReviewId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentReviewHumanReview getHumanReview(HttpServletRequest req,
                                                 @PathVariable String projectKey,
                                                 @PathVariable String humanReviewId) throws DKUSecurityException, SQLException {
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.getHumanReview(projectKey, humanReviewId);
    }

    /**
     * Creates a human review from the body; the audit event is emitted by hand so it can record
     * the project and result ids taken from the body.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/human-reviews", method = RequestMethod.POST)
    @ResponseBody
    public AgentReviewHumanReview createHumanReview(HttpServletRequest req,
                                                    @PathVariable String projectKey,
                                                    @RequestBody AgentReviewHumanReview humanReview) throws DKUSecurityException, SQLException {
        // The body must name the URL project, so the write check below applies to the project the
        // review will be stored in.
        if (!Objects.equals(projectKey, humanReview.projectKey)) {
            throw new IllegalArgumentException("Project key in URL and in body must be the same");
        }
        final AuthCtx user;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(user, projectKey);
        }
        // Emitted after the write check passes and before the creation call, so a failed creation
        // is still audited.
        auditTrailService.generic("agentreview-human-review-create")
                .with("projectKey", humanReview.projectKey)
                .with("resultId", humanReview.resultId)
                .emit();
        // The user resolved inside the closed read transaction is passed on with the body and a
        // true flag.
        return agentReviewService.createHumanReview(user, humanReview, true);
    }

    /**
     * Replaces a human review; both the project key and the id in the body must equal the URL
     * values before anything else runs.
     */
    @AuditedCall(value = {"msgType", "agentreview-human-review-save", "projectKey", "${projectKey}", "humanReviewId", "${humanReviewId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/human-reviews/{humanReviewId}", method = RequestMethod.PUT)
    @ResponseBody
    public AgentReviewHumanReview updateHumanReview(HttpServletRequest req,
                                                    @PathVariable String projectKey,
                                                    @PathVariable String humanReviewId,
                                                    @RequestBody AgentReviewHumanReview humanReview)
        throws SQLException, DKUSecurityException {
        if (!Objects.equals(projectKey, humanReview.projectKey)) {
            throw new IllegalArgumentException("Project key in URL and in body must be the same");
        }
        // Checked after the project key, so a body that is wrong on both counts fails with the
        // project-key message.
        if (!Objects.equals(humanReviewId, humanReview.id)) {
            throw new IllegalArgumentException("Human review id in URL and in body must be the same");
        }
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // The service receives the caller, the body and a true flag once the write check has
        // passed.
        return agentReviewService.updateHumanReview(authCtx, humanReview, true);
    }

    /**
     * Deletes a human review by id after the agent-review write check; the caller's AuthCtx is
     * passed to the service.
     */
    @AuditedCall(value = {"msgType", "agentreview-human-review-delete", "projectKey", "${projectKey}", "humanReviewId", "${humanReviewId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/human-reviews/{humanReviewId}", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteHumanReview(HttpServletRequest req,
                                  @PathVariable String projectKey,
                                  @PathVariable String humanReviewId)
        throws SQLException, DKUSecurityException {
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        agentReviewService.deleteHumanReview(authCtx, projectKey, humanReviewId);
    }

    /**
     * Lists the trait overrides attached to the result named by the required resultId query
     * parameter, with READ_CONF.
     */
    @AuditedCall(value = {"msgType", "agentreview-trait-override-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/trait-overrides", method = RequestMethod.GET)
    @ResponseBody
    public List<AgentReviewTraitOverride> listTraitOverrides(HttpServletRequest req,
                                                             @PathVariable String projectKey,
                                                             @RequestParam String resultId) throws DKUSecurityException, SQLException {
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.listTraitOverrides(projectKey, resultId);
    }

    /**
     * Returns one trait override by id under the project, with READ_CONF.
     */
    @AuditedCall(value = {"msgType", "agentreview-trait-override-get", "projectKey", "${projectKey}", "traitOverrideId", "${traitOverrideId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/trait-overrides/{traitOverrideId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentReviewTraitOverride getTraitOverride(HttpServletRequest req,
                                                     @PathVariable String projectKey,
                                                     @PathVariable String traitOverrideId) throws DKUSecurityException, SQLException {
        try (var t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
        }
        return agentReviewService.getTraitOverride(projectKey, traitOverrideId);
    }

    /**
     * Creates a trait override; the audit event is emitted by hand so it can carry the result and
     * trait ids from the body.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/trait-overrides", method = RequestMethod.POST)
    @ResponseBody
    public AgentReviewTraitOverride createTraitOverride(HttpServletRequest req,
                                                        @PathVariable String projectKey,
                                                        @RequestBody AgentReviewTraitOverride traitOverride)
        throws DKUSecurityException, SQLException {
        // The body must name the URL project, so the write check covers the project the override
        // is stored in.
        if (!Objects.equals(projectKey, traitOverride.projectKey)) {
            throw new IllegalArgumentException("Project key in URL and in body must be the same");
        }
        final AuthCtx user;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(user, projectKey);
        }
        // Emitted after the write check and before creation, recording projectKey, resultId and
        // traitId from the body.
        auditTrailService.generic("agentreview-trait-override-create")
                .with("projectKey", traitOverride.projectKey)
                .with("resultId", traitOverride.resultId)
                .with("traitId", traitOverride.traitId)
                .emit();
        return agentReviewService.createTraitOverride(user, traitOverride, true);
    }

    /**
     * Replaces a trait override; project key and id in the body must both equal the URL values,
     * checked in that order.
     */
    @AuditedCall(value = {"msgType", "agentreview-trait-override-save", "projectKey", "${projectKey}", "traitOverrideId", "${traitOverrideId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/trait-overrides/{traitOverrideId}", method = RequestMethod.PUT)
    @ResponseBody
    public AgentReviewTraitOverride updateTraitOverride(HttpServletRequest req,
                                                        @PathVariable String projectKey,
                                                        @PathVariable String traitOverrideId,
                                                        @RequestBody AgentReviewTraitOverride traitOverride)
        throws SQLException, DKUSecurityException {
        if (!Objects.equals(projectKey, traitOverride.projectKey)) {
            throw new IllegalArgumentException("Project key in URL and in body must be the same");
        }
        if (!Objects.equals(traitOverrideId, traitOverride.id)) {
            throw new IllegalArgumentException("Trait override id in URL and in body must be the same");
        }
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        // Called outside the read transaction with the resolved caller, the body and a true flag.
        return agentReviewService.updateTraitOverride(authCtx, traitOverride, true);
    }

    /**
     * Deletes a trait override by id after the agent-review write check; the caller's AuthCtx is
     * passed to the service along with the ids.
     */
    @AuditedCall(value = {"msgType", "agentreview-trait-override-delete", "projectKey", "${projectKey}", "traitOverrideId", "${traitOverrideId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agent-reviews/trait-overrides/{traitOverrideId}", method = RequestMethod.DELETE)
    @ResponseBody
    public void deleteTraitOverride(HttpServletRequest req,
                                    @PathVariable String projectKey,
                                    @PathVariable String traitOverrideId)
        throws SQLException, DKUSecurityException {
        AuthCtx authCtx;
        try (@SuppressWarnings("unused") var t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            agentReviewService.checkAgentReviewWritePermission(authCtx, projectKey);
        }
        agentReviewService.deleteTraitOverride(authCtx, projectKey, traitOverrideId);
    }
}
