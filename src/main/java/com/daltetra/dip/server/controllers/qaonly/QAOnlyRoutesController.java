/*
 * Exposes admin-only HTTP endpoints under /api/admin/qa-only-routes that fabricate or alter stored
 * state for testing. They can register a fake dataset build event, rewrite the creation tag of a
 * dataset or recipe, time-shift data quality check and metrics history, and read a raw catalog
 * index document. Every handler calls checkQAContext first, which runs the debug-access check and
 * then hides the route behind a NotFoundException unless the dku.qaSpecificRoutesEnabled parameter
 * is true. Writes go either straight to the jobs internal database or, for creation tags, through
 * a UI write transaction that is committed only after the object is saved.
 */
package com.daltetra.dip.server.controllers.qaonly;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.IndexingDisabledException;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/admin/qa-only-routes")
public class QAOnlyRoutesController {
    // Routes are only available when the "dku.qaSpecificRoutesEnabled" param is set to true
    
    
    @Autowired
    ReadWriteJobsInternalDB readWriteJobsInternalDB;

    @Autowired
    TransactionService transactionService;

    @Autowired
    UIAuthService authService;

    @Autowired
    MetaAuthService metaAuthService;

    @Autowired
    RecipesDAO recipesDAO;

    @Autowired
    DatasetsDAO datasetsDAO;
    
    @Autowired
    InternalDataCatalogService internalDataCatalogService;
    
    @Autowired
    ExternalDataCatalogService externalDataCatalogService;
    
    /**
     * Guard that each handler must call before doing any work; it signals refusal by throwing
     * rather than returning a flag, so a handler that skipped it would expose its route
     * unconditionally.
     */
    private void checkQAContext(HttpServletRequest req) throws NotFoundException, DKUSecurityException {
        // Runs before the parameter lookup, so the access check is applied even when the routes
        // are disabled.
        metaAuthService.verifyDebugAccess_NT(req); // verify debug access rights
        // A missing parameter defaults to false, so these routes stay off unless the parameter is
        // explicitly set.
        boolean qaSpecificRoutesEnabled = DKUApp.getParams().getBoolParam("dku.qaSpecificRoutesEnabled", false);
        if (!qaSpecificRoutesEnabled) {
            // Throwing NotFoundException rather than a security error makes a disabled route look
            // like one that does not exist.
            throw new NotFoundException("Unavailable route");
        }
    }

    /**
     * This route creates a fake "build dataset" ReportItem
     */
    @AuditedCall({"msgType", "fake-dataset-build"})
    @RequestMapping(value = "/fake-dataset-build", method = RequestMethod.POST)
    @ResponseBody
    public void fakeDatasetBuild(final HttpServletRequest req,
                                 @RequestParam AnyLoc loc,
                                 @RequestParam long timestamp,
                                 @RequestParam(required = false) ReportItem.Outcome outcome) throws NotFoundException, DKUSecurityException {
        checkQAContext(req);
        // timestamp is taken as epoch milliseconds; it becomes the build end time and, through its
        // string form, part of the job id.
        DateTime dateTime = new DateTime(timestamp);
        // Only projectKey, jobId and activity are filled in; the job context serves to label the
        // registered event.
        JobContext jobContext = new JobContext();
        jobContext.projectKey = loc.getProjectKey();
        // For a loc with id "orders" this gives "Build_orders__NP__" followed by the date text.
        // The activity below is "compute_orders_NP". The "NP" literal is also the target's
        // partition and is passed to tryRegisterFlowObjectEvent, so keep all four in step.
        jobContext.jobId = "Build_" + loc.getId() + "__NP__" + dateTime;
        jobContext.activity = "compute_" + loc.getId() + "_NP";
        ReportTargetItem target = new ReportTargetItem.DatasetPartitionItem(loc.getProjectKey(), loc.getId(), "NP");
        // The build window is fixed at one minute ending at timestamp: for timestamp
        // 1,700,000,060,000 the start is 1,700,000,000,000. An omitted outcome is recorded as
        // SUCCESS.
        ReportItem reportItem = new ReportItem.BuiltDataset(target)
                .withStart(dateTime.minusMinutes(1).getMillis())
                .withEnd(dateTime.getMillis())
                .withOutcome(outcome == null ? ReportItem.Outcome.SUCCESS : outcome);
        // Registration goes straight to the jobs internal database, with no transaction opened by
        // this controller; the two null arguments are passed as given.
        readWriteJobsInternalDB.tryRegisterFlowObjectEvent(loc, "NP", jobContext, null, null, reportItem);
    }

    /**
     * This route allow to change the timestamp/user for the creation tag of a project-level object.
     */
    @AuditedCall({"msgType", "fake-taggable-object-creation"})
    @RequestMapping(value = "/fake-taggable-object-creation", method = RequestMethod.POST)
    @ResponseBody
    public void fakeTaggableObjectCreation(final HttpServletRequest req,
                                 @RequestParam TaggableObjectsService.TaggableObjectRef ref,
                                 @RequestParam long timestamp) throws Exception {
        checkQAContext(req);

        // The write transaction is opened before the user lookup, so loading the object and saving
        // it both happen inside it; leaving the block without reaching commit, as on the
        // unsupported-type exception, closes it uncommitted.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            switch (ref.type){
                case DATASET:
                    SerializedDataset dataset = datasetsDAO.getMandatory(ref.getLoc());
                    // The creation tag gets the caller's identifier, not the original creator's,
                    // together with the supplied timestamp; the third VersionTag value is always
                    // 0.
                    dataset.creationTag = new VersionTag(authCtx.getIdentifier(), timestamp, 0L);
                    datasetsDAO.save(dataset);
                    break;
                case RECIPE:
                    SerializedRecipe recipe = recipesDAO.getMandatory(ref.getLoc());
                    recipe.creationTag = new VersionTag(authCtx.getIdentifier(), timestamp, 0L);
                    // Recipes are saved using the project key and id taken from the ref, whereas
                    // datasets are saved from the loaded object alone.
                    recipesDAO.save(ref.projectKey, ref.id, recipe, null);
                    break;
                default:
                    // Only datasets and recipes are handled; any other taggable type fails here,
                    // before commit.
                    throw new IllegalArgumentException("Unsupported taggable type");
            }
            // The commit message embeds the ref's string form so the change record names the
            // altered object.
            t.commit("fake version tag for " + ref);
        }
    }

    /**
     * Shift all the timestamps in the data quality checks in order to build check histories which should
     * offer adequate variety in the visualizations.
     * Possible improvement: shift some timestamps but not all of them so that no check has the exact same
     * history than another one
     */
    @AuditedCall({"msgType", "shift-all-dq-timestamps"})
    @RequestMapping(value = "/shift-all-dq-timestamps", method = RequestMethod.POST)
    @ResponseBody
    public void shiftAllDqTimestamps(final HttpServletRequest req,
                                     @RequestParam String projectKey,
                                     @RequestParam(required = false) String objectId,
                                     @RequestParam long by) throws Exception {
        checkQAContext(req);

        // objectId is optional and reaches the database call as null when omitted; by is handed
        // over unchanged, so its unit and sign are whatever shiftAllDQTimestamps expects.
        readWriteJobsInternalDB.shiftAllDQTimestamps(projectKey, objectId, by);
    }

    /**
     * Shift all the timestamps in the metrics
     * Possible improvement: shift some timestamps but not all of them so that no metric has the exact same
     * history than another one
     */
    @AuditedCall({"msgType", "shift-all-metrics-timestamps"})
    @RequestMapping(value = "/shift-all-metrics-timestamps", method = RequestMethod.POST)
    @ResponseBody
    public void shiftAllMetricsTimestamps(final HttpServletRequest req,
                                     @RequestParam String projectKey,
                                     @RequestParam(required = false) String objectId,
                                     @RequestParam long by) throws Exception {
        checkQAContext(req);

        // Same contract as the data quality shift, applied to stored metrics: objectId is null
        // when omitted and by is passed through unchanged.
        readWriteJobsInternalDB.shiftAllMetricsTimestamps(projectKey, objectId, by);
    }

    /**
     * This route allows to retrieve lucene doc by id
     */
    @AuditedCall({"msgType", "get-lucene-doc-by-id"})
    @RequestMapping(value = "/catalog/search/lucene", method = RequestMethod.GET)
    @ResponseBody
    public void getLuceneDocById(final HttpServletRequest req,
                                 final HttpServletResponse resp,
                                 @RequestParam String id,
                                 @RequestParam String type) throws Exception {
        // Called outside the try block, so a disabled route or a failed access check surfaces as
        // its own exception and not as one of the error responses below.
        checkQAContext(req);
        try {
            // Any IllegalArgumentException raised while resolving the type or choosing the index
            // is answered with a 400 carrying its message.
            IndexableType indexableType = IndexableType.forName(type);
            LuceneResponseWrapper responseWrapper;
            // Picks the index by type: project-level objects are looked up in the internal
            // catalog's main index, tables in the external catalog, and columns and meanings in
            // the internal column index.
            switch (indexableType) {
                case DATASET:
                case RECIPE:
                case NOTEBOOK:
                case INSIGHT:
                case DASHBOARD:
                case WEB_APP:
                case REPORT:
                case ANALYSIS:
                case SAVED_MODEL:
                case MODEL_EVALUATION_STORE:
                case MANAGED_FOLDER:
                case SCENARIO:
                case ARTICLE:
                case STATISTICS_WORKSHEET:
                case MODEL_COMPARISON:
                case FLOW_ZONE:
                case LABELING_TASK:
                case PROJECT:
                case DATA_COLLECTION:
                case KNOWLEDGE_BANK:
                case PROMPT_STUDIO:
                case AGENT_REVIEW:
                case DISCUSSION:
                    responseWrapper = internalDataCatalogService.getLuceneDocByIdMainIndex(id, indexableType);
                    break;
                case TABLE:
                    responseWrapper = externalDataCatalogService.getLuceneDocById(id);
                    break;
                case COLUMN:
                case MEANING:
                    responseWrapper = internalDataCatalogService.getLuceneDocByIdColumnIndex(id, indexableType);
                    break;
                case WORKSPACE:
                case FEATURE_GROUP:
                case FEATURE:
                    // These types are recognised but have no lookup here, so they get a message
                    // distinct from unknown ones; both become 400 responses.
                    throw new IllegalArgumentException("Type " + type + " is not supported");
                default:
                    throw new IllegalArgumentException("Unknown type " + type);
            }
            // The handler writes the JSON itself instead of returning a value, which is why it
            // takes the raw response.
            DKUControllerBase.writeJSONString(resp, responseWrapper.serializeHits());
        } catch (IllegalArgumentException e) {
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_BAD_REQUEST, "BadRequest", e.getMessage(), resp);
        } catch (IndexNotBuiltException e) {
            // Both index-state exceptions map to 503 with different codes, so a client can tell a
            // still-building index (NotReady) from indexing being switched off (Disabled); any
            // other exception propagates out of the handler.
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "NotReady", "Data catalog is not ready yet (indexing)", resp);
        } catch (IndexingDisabledException e) {
            DKUControllerBase.sendErrorExplicit(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Disabled", "Indexing is disabled", resp);
        }

    }
}
