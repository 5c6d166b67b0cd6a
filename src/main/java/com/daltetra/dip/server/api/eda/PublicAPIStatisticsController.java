/*
 * Serves the public REST API under /publicapi for statistics worksheets attached to a dataset:
 * listing, creating, updating, reading and deleting them, running a card or a raw computation on a
 * worksheet's sample, and compiling a card into a readable computation plan. Every handler opens a
 * transaction (read for queries and runs, write for changes) and resolves the caller from the
 * request. Dataset-scoped handlers then resolve the dataset smart name into a location and pass
 * the project READ_CONF and dataset read checks before using the worksheet service. Writes commit
 * with a descriptive message. Runs hand their work to the future service with the caller's auth
 * context captured and return a future response.
 */
package com.daltetra.dip.server.api.eda;

import com.daltetra.dip.eda.compute.ComputeService;
import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.engine.ComputationRunner;
import com.daltetra.dip.eda.compute.sampling.Sample;
import com.daltetra.dip.eda.compute.sampling.SamplesService;
import com.daltetra.dip.eda.worksheets.CardComputeService;
import com.daltetra.dip.eda.worksheets.WorksheetsService;
import com.daltetra.dip.eda.worksheets.cards.Card;
import com.daltetra.dip.eda.worksheets.cards.CardResult;
import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPICodes;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each handler is independent and shares no mutable state; the injected services below are the
 * only fields.
 */
@Controller
@RequestMapping("/publicapi")
public class PublicAPIStatisticsController extends PublicAPIControllerBase {

    @Autowired
    WorksheetsService worksheetService;

    @Autowired
    TransactionService transactionService;

    @Autowired
    PermissionsService permissionsService;

    @Autowired
    MetaAuthService authService;

    @Autowired
    ProjectsService projectsService;

    @Autowired
    SamplesService samplesService;

    @Autowired
    CardComputeService cardComputeService;

    @Autowired
    FutureService futureService;

    @Autowired
    ComputeService computeService;

    @AuditedCall({"msgType", "statistics-card-compile"})
    @RequestMapping(value = "/statistics/cards/compile", method = RequestMethod.POST)
    @ResponseBody
    public Computation compileCard(final HttpServletRequest req, @RequestBody final Card card) throws Exception {
        // Only resolves the caller from the request before building the plan; the card arrives in
        // the body with no project or dataset in the path, so no dataset location is resolved
        // here.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // TODO check access to dataset / card columns ?
            return cardComputeService.humanFriendlyComputationPlan(card);
        }
    }

    @AuditedCall({"msgType", "statistics-worksheets-list", "projectKey", "${projectKey}", "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/", method = RequestMethod.GET)
    @ResponseBody
    public List<Worksheet> list(final HttpServletRequest req, @PathVariable final String projectKey, @PathVariable final String datasetSmartName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The smart name from the path is resolved relative to projectKey, and this location
            // is what the access checks and later comparisons use.
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            // Throws before any worksheet data is read if the caller lacks project READ_CONF or
            // read access to the dataset.
            checkDatasetAccess(authCtx, projectKey, datasetLoc);
            // Listing is keyed by the raw smart name from the path, not by the resolved location.
            return worksheetService.listWorksheets(projectKey, datasetSmartName);
        }
    }

    @AuditedCall({"msgType", "statistics-worksheets-create", "projectKey", "${projectKey}", "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/", method = RequestMethod.POST)
    @ResponseBody
    public Worksheet create(HttpServletRequest req, @PathVariable final String projectKey, @RequestBody Worksheet worksheet,
            @PathVariable String datasetSmartName) throws Exception {
        // commit is reached only if every earlier step succeeds; any exception leaves the
        // try-with-resources block first, so nothing is committed.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAccess(authCtx, projectKey, datasetLoc);

            // overwrite provided parameters
            worksheet.projectKey = projectKey;
            // Any id sent by the client is discarded, so create can never target an existing
            // worksheet; the identity is whatever saveWorksheet assigns and is read back from
            // savedWorksheet.
            worksheet.id = null;
            // The body must contain a dataSpec or this dereference throws NullPointerException;
            // the input dataset is forced to the path's dataset, written as a smart name relative
            // to projectKey, so a body naming another dataset has no effect.
            worksheet.dataSpec.inputDatasetSmartName = datasetLoc.getSmartName(projectKey);

            Worksheet savedWorksheet = worksheetService.saveWorksheet(authCtx, worksheet);
            // The message uses the saved worksheet's full id because the input's id was cleared
            // above.
            t.commit("Create worksheet " + savedWorksheet.getFullId());
            return savedWorksheet;
        }
    }

    @AuditedCall({"msgType", "statistics-worksheets-update", "projectKey", "${projectKey}", "worksheetId", "${worksheetId}", "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}", method = RequestMethod.PUT)
    @ResponseBody
    public Worksheet update(HttpServletRequest req, @PathVariable final String projectKey, @PathVariable String worksheetId,
            @RequestBody Worksheet worksheet, @PathVariable String datasetSmartName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            // Besides the dataset checks, this loads the stored worksheet and rejects the call if
            // it belongs to a different dataset, so an update cannot move or overwrite a worksheet
            // of another dataset through this path.
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);

            // overwrite provided parameters
            worksheet.projectKey = projectKey;
            // The id comes from the path, not the body, so the body cannot redirect the save to
            // another worksheet.
            worksheet.id = worksheetId;
            worksheet.dataSpec.inputDatasetSmartName = datasetLoc.getSmartName(projectKey);

            // The whole body replaces the stored worksheet after the three forced fields above are
            // set.
            Worksheet savedWorksheet = worksheetService.saveWorksheet(authCtx, worksheet);
            t.commit("Update worksheet " + savedWorksheet.getFullId());
            return savedWorksheet;
        }
    }

    @AuditedCall({"msgType", "statistics-worksheets-get", "projectKey", "${projectKey}", "worksheetId", "${worksheetId}", "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}", method = RequestMethod.GET)
    @ResponseBody
    public Worksheet get(final HttpServletRequest req, @PathVariable final String projectKey, @PathVariable final String worksheetId,
            @PathVariable String datasetSmartName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);
            // Loaded again after the access check so the returned object is the stored worksheet,
            // not anything from the request.
            Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);
            // Repeats the ownership test on the worksheet being returned; a mismatch becomes an
            // argument error with this message instead of leaking another dataset's worksheet.
            checkArgument(worksheet.getDatasetLoc().equals(datasetLoc), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                    "Worksheet " + worksheetId + " does not belong to dataset " + datasetSmartName);
            return worksheet;
        }
    }

    @AuditedCall({"msgType", "statistics-worksheets-delete", "projectKey", "${projectKey}", "worksheetId", "${worksheetId}", "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}", method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(final HttpServletRequest req, @PathVariable final String projectKey, @PathVariable final String worksheetId,
            @PathVariable String datasetSmartName) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);

            // Deletion addresses the worksheet as a taggable object of type STATISTICS_WORKSHEET
            // within projectKey.
            TaggableObjectsService.TaggableObjectRef worksheetRef = new TaggableObjectsService.TaggableObjectRef(projectKey,
                    ITaggingService.TaggableType.STATISTICS_WORKSHEET, worksheetId);
            worksheetService.delete(worksheetRef);
            // Committed only after the ownership check and delete both succeed.
            t.commit("Delete worksheet " + worksheetId);
        }
    }

    @AuditedCall({"msgType", "statistics-worksheets-run", "projectKey", "${projectKey}", "worksheetId", "${worksheetId}", "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}/actions/run-card", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<CardResult> runCardOnWorksheet(final HttpServletRequest req, @PathVariable final String projectKey,
            @PathVariable final String worksheetId, @PathVariable String datasetSmartName, @RequestBody final Card card) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // The future thread and sample service take this as a DSSAuthCtx; if getTicketOrKey
            // returns another AuthCtx implementation, the cast throws ClassCastException before
            // any check runs.
            final DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);

            // Loaded while the read transaction is open and captured by the anonymous thread, so
            // the background work uses this copy of the worksheet and its dataSpec.
            final Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);
            // The anonymous thread carries the caller's auth context; the TypeToken gives Gson the
            // full generic type FutureResponse<CardResult>, which erasure would otherwise lose.
            return futureService.runFuture(new SimpleFutureThread<CardResult>(authCtx) {
                @Override
                public FuturePayload getPayload() {
                    // Describes the task and names the worksheet as its target, typed as
                    // STATISTICS_WORKSHEET, so the running future can be identified.
                    FuturePayload fp = FuturePayload.newSimple("eda_run_card", "Run card on statistics worksheet");
                    fp.targets.add(new FuturePayload.FuturePayloadTarget(worksheet.projectKey, worksheet.id, "Worksheet " + worksheet.name,
                            ITaggingService.TaggableType.STATISTICS_WORKSHEET.name()));
                    return fp;
                }

                @Override
                protected CardResult compute() throws Exception {
                    // Each run first gets or rebuilds the worksheet's current sample from its
                    // dataSpec, then computes the card's results on that sample, all under the
                    // caller's auth context.
                    Sample sample = samplesService.getOrRebuildCurrentSample_NT(authCtx, worksheet.getRef(), worksheet.dataSpec);
                    return cardComputeService.computeResults_NT(authCtx, card, false, sample);
                }
            }, 0l, new TypeToken<FutureResponse<CardResult>>() {});
        }
    }

    @AuditedCall({"msgType", "statistics-worksheets-run", "projectKey", "${projectKey}", "worksheetId", "${worksheetId}", "datasetName", "${datasetSmartName}"})
    @RequestMapping(value = "/projects/{projectKey}/datasets/{datasetSmartName}/statistics/worksheets/{worksheetId:.+}/actions/run-computation", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<ComputationResult> runComputationOnWorksheet(final HttpServletRequest req, @PathVariable final String projectKey,
            @PathVariable final String worksheetId, @PathVariable String datasetSmartName, @RequestBody final Computation computation) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            final DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            AnyLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetSmartName);
            checkDatasetAndWorksheetAccess(authCtx, projectKey, datasetLoc, worksheetId);

            final Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);
            // Same flow as runCardOnWorksheet, but the body is a single Computation run directly
            // rather than a card.
            return futureService.runFuture(new SimpleFutureThread<ComputationResult>(authCtx) {
                @Override
                public FuturePayload getPayload() {
                    // Uses its own task type so computation runs can be told apart from card runs.
                    FuturePayload fp = FuturePayload.newSimple("eda_run_computation", "Run computation on statistics worksheet");
                    fp.targets.add(new FuturePayload.FuturePayloadTarget(worksheet.projectKey, worksheet.id, "Worksheet " + worksheet.name,
                            ITaggingService.TaggableType.STATISTICS_WORKSHEET.name()));
                    return fp;
                }

                @Override
                protected ComputationResult compute() throws Exception {
                    Sample sample = samplesService.getOrRebuildCurrentSample_NT(authCtx, worksheet.getRef(), worksheet.dataSpec);
                    // The runner comes from the compute service for this sample and is closed by
                    // try-with-resources once the result is returned or an exception is thrown.
                    try (ComputationRunner runner = computeService.getCachedSampleRunner(authCtx, sample)) {
                        return runner.compute(computation);
                    }
                }
            }, 0l, new TypeToken<FutureResponse<ComputationResult>>() {});
        }
    }

    /**
     * Both checks are required by every dataset-scoped handler and run in this order: project
     * READ_CONF first, then read and use access on the dataset itself; either throws and aborts
     * the request.
     */
    private void checkDatasetAccess(AuthCtx authCtx, String projectKey, AnyLoc datasetLoc) throws DKUSecurityException, IOException {
        permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        projectsService.failIfNoDatasetReadUseAccess(authCtx, datasetLoc, projectKey);
    }

    private void checkDatasetAndWorksheetAccess(AuthCtx authCtx, String projectKey, AnyLoc datasetLoc, String worksheetId)
            throws DKUSecurityException, IOException {
        checkDatasetAccess(authCtx, projectKey, datasetLoc);
        // The stored worksheet's own dataset location must equal the one resolved from the path;
        // for example, a worksheet id valid in projectKey but attached to another dataset fails
        // here with a not-found message built from the dataset's full name.
        Worksheet worksheet = worksheetService.getWorksheet(projectKey, worksheetId);
        checkArgument(worksheet.getDatasetLoc().equals(datasetLoc), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,
                "Worksheet " + worksheetId + " not found for dataset " + datasetLoc.getFullName());
    }
}
