/*
 * Serves the public REST API for a project's model comparisons: list, get, create, update and
 * delete, plus two endpoints for LLM comparison samples. Reads run in a read transaction after a
 * READ_CONF check. Create and update first check every compared reference in a read transaction:
 * the refId must parse, the item must exist and be readable, its task type must match the
 * comparison's, and it must be neither partitioned nor ensembled. Only then do they check
 * WRITE_CONF and save in a separate write transaction committed with a descriptive message. Both
 * use copyMECFields to rebuild the compared-model list from the request while keeping per-model
 * entries already stored.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.prediction.ModelComparisonSampleDataService;
import com.daltetra.dip.analysis.ml.prediction.ModelComparisonSampleDataService.SampleBasicInfo;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.FullModelEvaluationId;
import com.daltetra.dip.mec.ModelComparison;
import com.daltetra.dip.mec.ModelComparison.ComparedModel;
import com.daltetra.dip.mec.ModelComparison.ModelTaskType;
import com.daltetra.dip.mec.ModelComparisonsCRUDService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Both request mappings route to the same handlers, so every endpoint below is reachable under
 * both the modelcomparisons and evaluationcomparisons prefixes.
 */
@Controller
@RequestMapping({"/publicapi/projects/{projectKey}/modelcomparisons", "/publicapi/projects/{projectKey}/evaluationcomparisons"})
public class PublicAPIModelComparisonsController extends PublicAPIControllerBase {

    // Collaborators injected by Spring; the controller holds no other state, so each request works
    // only through these services and the transactions it opens itself.
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ModelComparisonsCRUDService modelComparisonsCRUDService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ModelComparisonSampleDataService modelComparisonSampleDataService;

    @AuditedCall({"msgType", "modelcomparisons-list", "projectKey", "${projectKey}", "modelTaskTypes", "${modelTaskTypes}"})
    @ResponseBody
    @RequestMapping(value="/", method=RequestMethod.GET)
    public List<ModelComparison> list(HttpServletRequest req, 
            @PathVariable String projectKey,
            @RequestParam @Nullable List<ModelTaskType> modelTaskTypes) throws Exception {
        List<ModelComparison> ret;
        // The privilege check and the read happen inside the read transaction; the task-type
        // filtering below runs on the returned list after the transaction has closed.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            ret = modelComparisonsCRUDService.list(projectKey);
        }
        // A missing or empty filter falls back to a fixed set of task types. AGENT is not in that
        // set, so agent comparisons are only returned when AGENT is asked for explicitly.
        if (modelTaskTypes == null || modelTaskTypes.isEmpty()) {
            modelTaskTypes = List.of(ModelTaskType.BINARY_CLASSIFICATION, ModelTaskType.REGRESSION, ModelTaskType.MULTICLASS, ModelTaskType.TIMESERIES_FORECAST, ModelTaskType.CAUSAL_BINARY_CLASSIFICATION, ModelTaskType.CAUSAL_REGRESSION, ModelTaskType.LLM);
        }
        // Effectively final copy, needed because the lambda cannot capture the reassigned
        // parameter.
        List<ModelTaskType> finalModelTaskTypes = modelTaskTypes;
        // Keeps the stored order. For example, with modelTaskTypes=[REGRESSION] and stored
        // comparisons of types BINARY_CLASSIFICATION, REGRESSION and LLM, only the REGRESSION one
        // is returned.
        return ret.stream().filter(mc -> finalModelTaskTypes.contains(mc.modelTaskType)).toList();
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value="/", method=RequestMethod.POST)
    public ResponseMessageWithId add(HttpServletRequest req, 
            @PathVariable String projectKey,
            @RequestBody ModelComparison modelComparison) throws Exception {

        // Body fields are checked before the auth context is fetched or any transaction is opened,
        // so a malformed request fails without reading storage.
        require(StringUtils.isNotBlank(modelComparison.displayName), "Required field 'displayName' is missing.");
        require(null != modelComparison.modelTaskType, "Required field 'modelTaskType' is missing or its value is not supported.");
        require(StringUtils.isNotBlank(modelComparison.projectKey), "Required field 'projectKey' is missing.");
        if (StringUtils.isNotBlank(modelComparison.projectKey)) {
            require(StringUtils.equals(modelComparison.projectKey, projectKey), "Model Comparison projectKey field does not match request param projectKey.");
        } else {
            modelComparison.projectKey = projectKey;
        }
        
        // The auth context is fetched outside any transaction and reused for the read checks and
        // for opening the write transaction as the logged-in user.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        // A fresh comparison is built from the path projectKey, and only the fields handled by
        // copyMECFields are taken from the body, so an id sent in the body is not copied onto it.
        ModelComparison created = new ModelComparison(projectKey);
        // A duplicated refId makes copyMECFields throw here, before the audited block below, so
        // that rejection produces no modelcomparisons-create failure entry.
        this.copyMECFields(modelComparison, created);
        String commitMessage = "Created model comparison " + created.id + " (named " + created.displayName + ") in " + created.projectKey;


        try(Transaction t = transactionService.beginRead()) {
            // Validation walks the request's compared models in order and stops at the first
            // failing reference; the checks read storage, hence the read transaction.
            for (ModelComparison.ComparedModel cm : modelComparison.comparedModels) {

                ModelLikeId mli = checkValidRefId(cm, modelComparison.projectKey);       
                if (!mli.getMainFolder().exists()) {
                    throw new IllegalArgumentException("Comparated item " + cm.refId + " not found.");
                }
                // Read access is checked against the store reported by the parsed reference,
                // together with the path project.
                projectsService.failIfNoReadAccess(authCtx, mli.getUnderlyingStore(), projectKey);
                checkPredictionTypesConsistency(modelComparison, cm, mli);
                checkNoPartitionedModel(cm, mli);
                checkNoEnsembledModel(cm, mli);
            }

            // Write privilege is checked only after all references pass, so a caller lacking
            // WRITE_CONF who also sends a bad reference sees the reference error first.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // Creation is refused when a comparison with the same id already exists in the
            // project, rather than overwriting it.
            if (modelComparisonsCRUDService.getOrNull(created.projectKey, created.id)!=null) {
                throw new IllegalArgumentException("The model comparator '" + created.id + "' already exists in project " + created.projectKey);
            }
        } catch (Exception e) {
            // Any validation failure is recorded in the audit trail with the project, id and
            // display name, then rethrown unchanged.
            auditTrailService.failure("modelcomparisons-create", e)
            .with("projectKey", modelComparison.projectKey)
            .with("mcId", created.id)
            .with("displayName", modelComparison.displayName)
            .emit();
            throw e;
        }

        // Saving runs in a separate write transaction opened as the caller. Success and failure
        // are each audited, and the commit message was built before saving.
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            modelComparisonsCRUDService.save(authCtx, created, true, false);
            t.commit(commitMessage);
            auditTrailService.generic("modelcomparisons-create")
            .with("projectKey", modelComparison.projectKey)
            .with("mcId", created.id)
            .with("displayName", modelComparison.displayName)
            .emit();
        } catch (Exception e) {
            auditTrailService.failure("modelcomparisons-create", e)
            .with("projectKey", modelComparison.projectKey)
            .with("mcId", created.id)
            .with("displayName", modelComparison.displayName)
            .emit();
            throw e;
        }

        // Returns the new id together with the commit message.
        return new ResponseMessageWithId(created.id, commitMessage);
    }

    // Derives the task type of a referenced item and requires it to equal the comparison's. For
    // evaluations, the LLM flag wins over the agent flag, and both win over the prediction type;
    // other references use their prediction type. An IOException while reading is reported as an
    // IllegalArgumentException naming the refId, without the original cause.
    private void checkPredictionTypesConsistency(ModelComparison modelComparison,
            ModelComparison.ComparedModel cm, ModelLikeId mli) {
        try {
            ModelTaskType modelTaskType;
            if (mli instanceof FullModelEvaluationId){
                AbstractModelEvaluation me = ((FullModelEvaluationId) mli).getModelEvaluation();
                if (me.isLLM()) {
                    modelTaskType = ModelTaskType.LLM;
                } else if(me.isAgent()) {
                    modelTaskType = ModelTaskType.AGENT;
                } else
                    modelTaskType = ModelTaskType.from(mli.getPredictionType());
            } else {
                modelTaskType = ModelTaskType.from(mli.getPredictionType());
            }
            require(modelTaskType == modelComparison.modelTaskType, "Model Task types of the model comparator (" + modelComparison.modelTaskType + ") and item " + cm.refId + " ("  + modelTaskType + ") are not consistent.");

        } catch (IOException e) {
            throw new IllegalArgumentException("Could not determine prediction type of item " + cm.refId);
        }
    }

    // Copies the descriptive fields from source onto target and rebuilds target.comparedModels in
    // source order. An entry already on target with the same refId is reused as is, keeping its
    // stored settings. A new refId gets a fresh ComparedModel holding only the refId, so other
    // fields of the source entries are not carried over. Example: target [A, B] and source [B, C]
    // give [existing B, new C], with A dropped; source [A, A] throws on the second A.
    private void copyMECFields(ModelComparison source , ModelComparison target) {
        target.displayName = source.displayName;
        target.checklists = source.checklists;
        target.creationTag = source.creationTag;
        target.versionTag = source.versionTag;
        target.tags = source.tags;
        target.description = source.description;
        target.shortDesc = source.shortDesc;
        target.customFields = source.customFields;
        target.modelTaskType = source.modelTaskType;

        // Tracks refIds seen so far; a null refId is tracked too, so two null refIds count as a
        // duplicate.
        Set<String> alreadySpecifiedRefs = new HashSet<>();
        // The old list is captured before it is replaced, because the lookups below must search
        // the previous entries, not the list being built.
        List<ModelComparison.ComparedModel> previousModels = target.comparedModels;
        target.comparedModels = new ArrayList<>();
        source.comparedModels.forEach(cm -> {
            if (alreadySpecifiedRefs.contains(cm.refId)) {
                throw new IllegalArgumentException("The reference '" + cm.refId + "' is duplicated in model comparator configuration");
            } else {
                alreadySpecifiedRefs.add(cm.refId);
            }
            ModelComparison.ComparedModel newCm = null;
            if (null != previousModels) {
                newCm = previousModels.stream().filter(cmOld -> StringUtils.equals(cmOld.refId, cm.refId)).findFirst().orElse(null);
            }
            if (null == newCm) {
                newCm = new ModelComparison.ComparedModel();
                newCm.refId = cm.refId;
            } 
            target.comparedModels.add(newCm);
        });
    }

    @AuditedCall({"msgType", "modelcomparisons-get", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value="/{mcId}", method=RequestMethod.GET)
    public ModelComparison get(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mcId) throws Exception {
        // The READ_CONF check happens inside the read transaction, before the lookup.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);

            return modelComparisonsCRUDService.getMandatory(projectKey, mcId);
        }
    }

    @AuditedCall({"msgType", "modelcomparisons-update", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value="/{mcId}", method=RequestMethod.PUT)
    public String update(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mcId) throws Exception {
        // The body is parsed from the raw request rather than bound by Spring, and the path and
        // body must then agree on both projectKey and id.
        ModelComparison modelComparison = getRequestBodyAs(req, ModelComparison.class);

        require(StringUtils.isNotBlank(modelComparison.projectKey), "Required field 'projectKey' is missing.");
        require(StringUtils.isNotBlank(modelComparison.displayName), "Required field 'displayName' is missing.");
        require(StringUtils.isNotBlank(modelComparison.id), "Required field 'id' is missing.");

        // These equals calls cannot hit a null receiver because the blank checks above have
        // already run.
        require(modelComparison.projectKey.equals(projectKey), "Model comparator projectKey does not match the requested URL.");
        require(modelComparison.id.equals(mcId), "Model comparator id does not match the requested URL.");
        
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);

        ModelComparison existingMEC;
        try(Transaction t = transactionService.beginRead()) {

            // Same per-reference validation as in add, but this method writes no audit entry of
            // its own when it fails.
            for (ModelComparison.ComparedModel cm : modelComparison.comparedModels) {

                ModelLikeId mli = checkValidRefId(cm, modelComparison.projectKey);  
                if (!mli.getMainFolder().exists()) {
                    throw new IllegalArgumentException("Comparated item " + cm.refId + " not found.");
                }
                projectsService.failIfNoReadAccess(authCtx, mli.getUnderlyingStore(), projectKey);
                checkPredictionTypesConsistency(modelComparison, cm, mli);
                checkNoPartitionedModel(cm, mli);
                checkNoEnsembledModel(cm, mli);
            }

            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The stored comparison is loaded inside the read transaction and then modified in
            // memory after that transaction closes.
            existingMEC = modelComparisonsCRUDService.getMandatory(modelComparison.projectKey, modelComparison.id);
        }

        // Copying onto the stored object keeps the settings of compared models whose refIds remain
        // and drops those no longer listed. Fields not copied, such as displayParams, keep their
        // stored values.
        this.copyMECFields(modelComparison,existingMEC);
        String commitMessage = "Updated model comparison " + modelComparison.getFullId();

        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The row-by-row display script and additional columns are cleared on every update
            // before saving.
            existingMEC.displayParams.rowByRowShakerScript = null;
            existingMEC.displayParams.rowByRowAdditionalColumns = null;
            modelComparisonsCRUDService.save(authCtx, existingMEC, false, false);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    // Parses the refId relative to the comparison's project and rewraps a parse error with a
    // generic message, keeping the original as cause.
    private ModelLikeId checkValidRefId(ModelComparison.ComparedModel cm, String projectKey) {
        try {
            return ModelLikeId.parse(cm.refId, projectKey);                
        } catch (IllegalArgumentException iae) {
            throw new IllegalArgumentException("A compared model has an invalid refId", iae);
        }

    }

    // Accepts only plain models and model evaluations and rejects any other reference type. Models
    // are also rejected when they are partitioned base models; evaluations pass without a
    // partition check.
    private void checkNoPartitionedModel(ComparedModel cm, ModelLikeId mli) {
        switch(mli.getModelLikeType()) {
            case DOCTOR_MODEL:
                FullModelId fmi = (FullModelId) mli;
                if (fmi.isPartitionedBaseModel()) {
                    throw new IllegalArgumentException("Model " + cm.refId + " is a partitioned model. Not supported by model comparator.");
                }
                break;
            case MODEL_EVALUATION:
                break;
            default:
                throw new IllegalArgumentException("Model type  "  + mli.getModelLikeType() + " of model " + cm.refId + " is not supported by model comparator.");
        }
    }

    // Reads the modeling params file when it exists and rejects the item if ensemble parameters
    // are set; a missing file passes the check. IO errors while checking or parsing become an
    // IllegalArgumentException that keeps the cause.
    private void checkNoEnsembledModel(ModelComparison.ComparedModel cm, ModelLikeId mli) {
        try {
            String preTrainPredictionModelingParamsFileName = "rmodeling_params.json";
            switch(mli.getModelLikeType()) {
                case DOCTOR_MODEL:
                    FullModelId fmi = (FullModelId) mli;
                    if (fmi.checkModelFileExists(preTrainPredictionModelingParamsFileName)) {
                        // Check if it is an ensembling model
                        PreTrainPredictionModelingParams modeling = fmi.parseModelFile(preTrainPredictionModelingParamsFileName, PreTrainPredictionModelingParams.class);
                        if (null != modeling.ensemble_params) {
                            throw new IllegalArgumentException("Model " + cm.refId + " is an ensembled model. Not supported by model comparator.");
                        }
                    }
                    break;
                case MODEL_EVALUATION:
                    FullModelEvaluationId fme = (FullModelEvaluationId) mli;
                    if (fme.checkEvaluationFileExists(preTrainPredictionModelingParamsFileName)) {
                        // Check if it is an ensembling model
                        PreTrainPredictionModelingParams modeling = fme.parseEvaluationFile(preTrainPredictionModelingParamsFileName, PreTrainPredictionModelingParams.class);
                        if (null != modeling.ensemble_params) {
                            throw new IllegalArgumentException("Model evaluation " + cm.refId + " is an ensembled model evaluation. Not supported by model comparator.");
                        }
                    }
                    break;
                // Both callers run checkNoPartitionedModel first, and it rejects the same other
                // types, so this branch acts as a second guard.
                default:
                    throw new IllegalArgumentException("Model type  "  + mli.getModelLikeType() + " of model " + cm.refId + " is not supported by model comparator.");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Error checking if " + cm.refId + " is an ensembled model", e);
        }
    }

    @AuditedCall({"msgType", "modelcomparisons-delete", "projectKey", "${projectKey}", "mcId", "${mcId}"})
    @ResponseBody
    @RequestMapping(value="/{mcId}", method=RequestMethod.DELETE)
    public String delete(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String mcId) throws Exception {

        // Unlike create and update, the privilege check runs inside the write transaction and the
        // comparison is not read beforehand.
        String commitMessage = "Deleted model comparator " + projectKey + "." + mcId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            modelComparisonsCRUDService.delete(authCtx, projectKey, mcId);
            t.commit(commitMessage);
        }
        return commitMessage;
    }

    @AuditNotNeeded
    @RequestMapping(value="/llm/list-samples", method=RequestMethod.GET)
    @ResponseBody
    public List<SampleBasicInfo> listSamples(HttpServletRequest req, 
            @PathVariable String projectKey,
            @RequestParam(defaultValue = "false", required = false) boolean allProjects) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Listing across all projects needs admin rights; otherwise READ_CONF on the path
            // project is enough. The service call runs after the transaction has closed.
            if (allProjects) {
                permissionsService.checkAdmin(authCtx, "You need to be admin to list model comparison samples from all projects.");
            } else {
                projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            }
        }
        return modelComparisonSampleDataService.listSamples(projectKey,allProjects);
    }

    @AuditNotNeeded
    @RequestMapping(value="/llm/clean-sample-cache", method=RequestMethod.DELETE)
    @ResponseBody
    public int deleteOldSamples(HttpServletRequest req, 
            @PathVariable String projectKey,
            @RequestParam(defaultValue = "false", required = false) boolean allProjects,
            @RequestParam long minDays) throws Exception {
        // The write transaction for the ticket wraps only the permission check; the cleanup runs
        // after it closes, and its int result is returned as the response body.
        try(Transaction t = transactionService.beginWriteForTicket(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Cross-project cleanup needs admin rights; cleanup of one project needs WRITE_CONF on
            // it.
            if (allProjects) {
                permissionsService.checkAdmin(authCtx, "You need to be admin to clear model comparison samples from all projects.");
            } else {
                projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            }
        }
        return modelComparisonSampleDataService.clearSamples(projectKey, minDays,allProjects);
    }


}
