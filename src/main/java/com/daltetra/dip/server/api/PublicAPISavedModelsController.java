/*
 * Serves the public REST API for the saved models of one project. It lists, reads and saves model
 * settings, creates external models and their versions, reads and starts per-version analyses,
 * switches the active version, reads metrics, deletes models, streams scoring exports, generates
 * documentation and sets up monitoring. Most handlers follow the same order: open a read
 * transaction, resolve the caller's auth context from the request, check a project privilege, and
 * load the saved model. They then leave the transaction before doing the slow work through
 * services, readers or FullModelId. Writes open a separate RWTransaction and commit it with a
 * message. Handlers branch on the model's type, either the prediction, clustering or LLM family or
 * the finer savedModelType, to pick the matching management service or reader.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.server.api.PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.MLBaseService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.docgen.ModelDocumentGenerationService;
import com.daltetra.dip.analysis.docgen.helpers.MDGFileUtil;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringRecipesService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMModelReader;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService.PredictionSMVersionHeader;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.llm.LLMModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.ClassicalPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.TabularPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.TimeseriesEvaluationForecasts;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.prediction.TimeseriesResiduals;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.containers.exec.ContainerExecSelection.ContainerExecMode;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelListItem;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.externalinfras.databricks.DatabricksUtils;
import com.daltetra.dip.externalml.mlflow.DatabricksUtilsKernelProtocol.RequestModelRegistrationResponse;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.externalml.mlflow.MLflowModelOperationsService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.projects.importexport.CommonBundleUtils.BundleDetails;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.scoring.exports.ExportAndRegisterMLflowModelInFutureThread;
import com.daltetra.dip.scoring.exports.JarScoring;
import com.daltetra.dip.scoring.exports.MLflowScoring;
import com.daltetra.dip.scoring.exports.PMMLScoring;
import com.daltetra.dip.scoring.exports.PythonScoring;
import com.daltetra.dip.scoring.exports.ScoringExporter;
import com.daltetra.dip.scoring.exports.snowflake.SnowflakePermanentFunctionExportThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionRequestItem;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionResult;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardService;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardSettings;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every route below is relative to /publicapi/projects/{projectKey}/savedmodels, so each handler
 * receives projectKey as a path variable. Request-body parsing, require and the JSON writers are
 * not declared here and come from PublicAPIControllerBase.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/savedmodels")
public class PublicAPISavedModelsController extends PublicAPIControllerBase {
	
    /**
     * Spring injects these by field. None of them is reassigned, so all requests share them.
     */
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private SavedModelsService savedModelsService;
    @Autowired private SavedModelsAgentsService savedModelsAgentsService;
    @Autowired private SavedModelsRetrievalAugmentedLlmService retrievalAugmentedLlmService;
    @Autowired private MetricsService metricsService;
    @Autowired private MLBaseService mlBaseService;
    @Autowired private PredictionService predictionService;
    @Autowired private PredictionSMMgmtService psmmService;
    @Autowired private ClusteringSMMgmtService csmmService;
    /**
     * Has the same type as llmSavedModelsService. This field is used only when
     * setModelActiveVersion activates an LLM_GENERIC version.
     */
    @Autowired private LLMSMMgmtService llmSMService;
    @Autowired private PredictionRecipesService predictionRecipesService;
    @Autowired private ClusteringRecipesService clusteringRecipesService;
    @Autowired private TaggableObjectsDeletionService taggableObjectsDeletionService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private ModelDocumentGenerationService modelDocumentGenerationService;
    @Autowired private MLflowModelOperationsService mlflowModelOperationsService; 
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private MetricsComputationService metricsComputationService;
    @Autowired private DesignNodeCodeEnvsService designNodeCodeEnvsService;
    @Autowired private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
    @Autowired private AutomationBundlesService automationBundlesService;
    @Autowired private MonitoringWizardService monitoringWizardService;
    @Autowired private FutureService futureService;
    @Autowired private ConnectionsService connectionsService;
    /**
     * Used only by savedModelDeleteVersion to delete LLM_GENERIC versions.
     */
    @Autowired private LLMSMMgmtService llmSavedModelsService;

    
    /**
     * Returns one list item per saved model in the project and needs READ_CONF. A project with no
     * saved models gives an empty list, not an error.
     */
    @AuditedCall({"msgType", "savedmodels-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public @ResponseBody
    List<SavedModelListItem> listJobs(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
    	// The auth lookup, privilege check and DAO listing all run inside one read transaction,
    	// which closes before the list is serialised.
    	try (Transaction t = transactionService.beginRead()) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
    		permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
    		List<SavedModelListItem> ret = Lists.newArrayList();
    		for (SavedModel sm: savedModelsDAO.list(projectKey)) {
    			ret.add(new SavedModelListItem(sm));
    		}
    		return ret;
    	}
    }

	/**
	 * JSON shape returned by getVersions. trainDate is a primitive, so it reads 0 when no train
	 * date is known, while importedDate and createdDate stay null unless the prediction path fills
	 * them.
	 */
	public static class ModelVersionInfo {
		public String id;
		public boolean active;
		public long trainDate;
		@Nullable
		public Long importedDate;
		@Nullable
		public Long createdDate;
    	
    	/**
    	 * Used for clustering and LLM versions. It fills only id, active and trainDate, so
    	 * importedDate and createdDate are always null on this path. trainDate is the end time of
    	 * the snippet's train info, or 0 when the header has no snippet.
    	 */
    	static ModelVersionInfo fromVersionHeader(SMVersionHeader<?> versionHeader) {
    		ModelVersionInfo ret = new ModelVersionInfo();
    		ret.id = versionHeader.versionId;
    		ret.active = versionHeader.active;
    		ret.trainDate = versionHeader.snippet != null 
    				? versionHeader.snippet.getTrainInfo().endTime 
    				: 0;
    		return ret;
    	}
    	
		/**
		 * Used for prediction versions. The dates it fills depend on the snippet's savedModelType.
		 * For example, a PROXY_MODEL version gets only createdDate, so trainDate stays 0 and
		 * importedDate stays null.
		 */
		static ModelVersionInfo fromPredictionVersionHeader(PredictionSMVersionHeader versionHeader) {
			ModelVersionInfo mvi = new ModelVersionInfo();
			mvi.id = versionHeader.versionId;
			mvi.active = versionHeader.active;
			// Without a snippet, only id and active are known.
			if(versionHeader.snippet == null) return mvi;
			switch(versionHeader.snippet.savedModelType) {
			// MLflow imports carry both an import time and a creation time, but no train date.
			case MLFLOW_PYFUNC: {
				mvi.importedDate = versionHeader.snippet.importedOn;
				mvi.createdDate = versionHeader.snippet.timeCreated;
				break;
			}
			case PROXY_MODEL:
				mvi.createdDate = versionHeader.snippet.timeCreated;
				break;
			// Every other prediction type, including DSS_MANAGED, reports the snippet's trainDate.
			default:
				mvi.trainDate = versionHeader.snippet.trainDate;
				break;
			
			}
			return mvi;
		}
	}

    /**
     * Returns the stored SavedModel object as JSON and needs READ_CONF. The model is looked up
     * within the read transaction.
     */
    @AuditedCall({"msgType", "savedmodel-get", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value="/{smId}", method=RequestMethod.GET)
    public @ResponseBody SavedModel getSavedModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String smId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            return savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
    }
    
    /**
     * Replaces a saved model's settings with the request body and needs WRITE_CONF.
     */
    @AuditedCall({"msgType", "savedmodel-save-settings", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value="/{smId}", method=RequestMethod.PUT)
    public void save(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
            @PathVariable String smId) throws Exception  {
        // The body is parsed before authentication, so a malformed body is rejected before the
        // privilege check runs.
        SavedModel sm = getRequestBodyAs(req, SavedModel.class);

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            // The loaded model is discarded. This call only makes sure the model exists before it
            // is overwritten.
            savedModelsDAO.getMandatoryUnsafe(projectKey, smId);

            // The path values override whatever the body says, so a body cannot retarget the save
            // to another project or model id.
            sm.projectKey = projectKey;
            sm.id = smId;
            // A blank or missing name aborts the request before anything is saved or committed.
            require(StringUtils.isNotBlank(sm.name), "Required field 'name' is empty.");
            savedModelsDAO.save(sm);

            t.commit("Updated settings of saved model "+sm.id);
        }
    }

    /**
     * Request body for create. proxyModelConfiguration matters for proxy models and may be absent
     * for other types.
     */
    static class ProtoExternalSavedModel {
    	SavedModelType savedModelType;
    	PredictionType predictionType;
    	String name;
    	@Nullable
    	ProxyModelConfiguration proxyModelConfiguration;
    }
    
    @AuditInline
    @ResponseBody
    @RequestMapping(value="/", method=RequestMethod.POST)
	public ResponseMessageWithId create(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        ProtoExternalSavedModel pesm = getRequestBodyAs(req, ProtoExternalSavedModel.class);
        // This check runs before authentication, so a DSS_MANAGED request is refused whoever sends
        // it.
        require(pesm.savedModelType != SavedModelType.DSS_MANAGED, "Cannot manually create DSS_MANAGED saved models. They can only be deployed from a ML task");
        
        try {
        	AuthCtx authCtx;
        	try(Transaction t = transactionService.beginRead()){
        		authCtx = authService.getTicketOrKey(req);
        		// Permission is checked through projectsService inside a short read transaction.
        		// The creation itself runs afterwards, outside that transaction.
        		projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF); 
        	}
        	// The service receives the caller's auth context and returns the persisted model,
        	// whose generated id is used for the audit and the response.
        	SavedModel sm = savedModelsService.createExternalSavedModel(authCtx, projectKey, pesm.savedModelType, pesm.predictionType, pesm.name, pesm.proxyModelConfiguration);
        	
        	//SUCCESS
        	auditTrailService.generic("savedmodel-create")
        		.with("projectKey", projectKey)
        	    .with("modelId", sm.id)
        	    .with("type", sm.savedModelType.toString())
        	    .emit();
        	// Responds with the new model id and a human-readable message.
        	return new ResponseMessageWithId(sm.id, "Created external saved model " + sm.id);
        }catch(Exception e) {
        	auditTrailService.failure("savedmodel-create", e)
	    		.with("projectKey", projectKey)
	    		.with("name", pesm.name)
	    	    .with("type", pesm.savedModelType.toString())
	    	    .emit();
        	throw e;
        }
    }
    
    /**
     * Lists the versions of a saved model with their active flag and dates. The model is loaded
     * under READ_CONF, and the status is read after the transaction closes.
     */
    @AuditedCall({"msgType", "savedmodel-get-versions", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value="/{smId}/versions", method=RequestMethod.GET)
    public @ResponseBody List<ModelVersionInfo> getVersions(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String smId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
    	// Left unassigned on the PREDICTION path, because that case returns directly through the
    	// prediction-specific mapper.
    	SMStatus status;
    	switch(sm.getType()) {
    		// Prediction headers carry the snippet fields needed for MLflow and proxy dates, so
    		// they use fromPredictionVersionHeader instead of the generic mapper.
    		case PREDICTION: 
    			return psmmService.getStatus_NT(sm).versions.stream()
    				.map(ModelVersionInfo::fromPredictionVersionHeader)
    				.collect(Collectors.toList());
    		case CLUSTERING: 
    			status = csmmService.getStatus_NT(sm); break;
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_GENERIC_RAW:
            case LLM_CLASSIFICATION:
            	// All three LLM kinds share this status lookup, which is called on the class, not
            	// on an injected field.
            	status = LLMSMMgmtService.getStatus_NT(sm); break;
            // Any type not listed above fails here rather than returning an empty list.
            default: throw new IllegalStateException(String.format("Unknown type %s", sm.getType()));
    	}
    	return status.versions.stream()
    		.map(ModelVersionInfo::fromVersionHeader)
    		.collect(Collectors.toList());
    }
    
    /**
     * Adds a version to an MLFLOW_PYFUNC or PROXY_MODEL saved model. The order is: resolve and
     * authorise a Python code env, validate that env for the node type, create the version, then
     * activate it if asked. binaryClassificationThreshold defaults to 0.5 and setActive defaults
     * to true. MLflow versions take their files from filePart or from folderRef plus path. Proxy
     * versions take proxyModelVersionConfiguration.
     */
    @AuditInline
    @RequestMapping(value="/{smId}/versions/{versionId}", method=RequestMethod.POST)
    public void createVersion(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
            @RequestParam(required=false, value="file") MultipartFile filePart,
            @RequestParam(required=false) String folderRef,
            @RequestParam(required=false) String path,
            @RequestParam(required=false) ProxyModelVersionConfiguration proxyModelVersionConfiguration,
            @RequestParam(required=false) String codeEnvName,
            @RequestParam(required=false) String containerExecConfigName,
            @RequestParam(required=false, defaultValue="0.5") double binaryClassificationThreshold,
            @RequestParam(required=false, defaultValue="true") boolean setActive) throws Exception {

        try {
        	// Resolve requested codeenv
        	CodeEnvSelector codeEnvSelector = new CodeEnvSelector();
			String resolvedCodeEnvName;
        	SavedModel sm;
        	AuthCtx authCtx;
        	try (Transaction t = transactionService.beginRead()) {
	            authCtx = authService.getTicketOrKey(req);
	            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
	            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
	            if (sm.savedModelType == SavedModelType.MLFLOW_PYFUNC) {
	            	// The literal INHERIT asks for the project's or instance's default env. If
	            	// neither defines one, the resolved name is empty and the request is refused
	            	// with guidance.
	            	if ("INHERIT".equals(codeEnvName)) {
	            		resolvedCodeEnvName = codeEnvSelector.selectForPythonRecipe(projectKey, CodeEnvSelection.inherit());
	            		if(StringUtils.isEmpty(resolvedCodeEnvName)) {
	            			throw new IllegalArgumentException("Please specify a code environment or define a default code environment at the project or instance level.");
	            		}
	            	} else {
	            		// Any other value, null included, is passed as an explicit env choice and
	            		// resolved through the same selector.
	            		resolvedCodeEnvName = codeEnvSelector.selectForPythonRecipe(projectKey, CodeEnvSelection.explicitEnv(codeEnvName));
	            	}
	            	
	            } else if(sm.savedModelType == SavedModelType.PROXY_MODEL) {
	            	// Proxy models always use the internal proxy-models env, so any codeEnvName
	            	// sent with the request is not used.
	            	resolvedCodeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvType.PROXY_MODELS_CODE_ENV);
	            	
	            } else {
	            	// Other saved model types, such as DSS_MANAGED, cannot receive uploaded
	            	// versions through this route.
	            	throw new IllegalArgumentException("Unhandled saved model type "+sm.savedModelType);
	            }
	            
	            // Check use permission on codeenv
	            permissionsService.checkCodeEnvPrivileges(authCtx, EnvLang.PYTHON, resolvedCodeEnvName, CodeEnvLevelPrivilegeType.USE);
        	}
        	
            // Runs outside any transaction. It reads env descriptors from disk and throws if the
            // env's deployment mode is unusable on this node.
            checkMLflowProxyCodeEnvConfig(projectKey, codeEnvName, sm, resolvedCodeEnvName);
        	
        	if(sm.savedModelType == SavedModelType.PROXY_MODEL) {
        		// set the configuration that is stored on the SavedModel object
        		proxyModelVersionConfiguration.proxyModelConfiguration = sm.proxyModelConfiguration;
        		savedModelsService.createProxySavedModelVersion_NT(authCtx, sm, projectKey, versionId, proxyModelVersionConfiguration, binaryClassificationThreshold, null, null);
        	} else {
        		// The container selection applies only to MLflow versions. The proxy path has no
        		// container argument.
        		ContainerExecSelection containerExecSelection = buildContainerExecSelection(containerExecConfigName);
        		savedModelsService.createMLflowSavedModelVersion_NT(authCtx, sm, projectKey, versionId, filePart, folderRef, path, resolvedCodeEnvName, containerExecSelection, null, binaryClassificationThreshold, null, null);
        	}

        	
            // Activation happens in its own write transaction after creation. The model is re-read
            // with getMandatory so the activation sees the version that was just created.
            if (setActive) {
                logger.info("Setting version "+versionId+" as active for saved model "+sm.id);
                try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                    sm = savedModelsDAO.getMandatory(projectKey, smId);
                    // Both types that reach this point go through the prediction management
                    // service to become active.
                    psmmService.setActive(sm, versionId);
                    t.commit("Made version "+versionId+" of saved model "+sm.id+" active");
                }
            } else {
                logger.debug("Not setting version "+versionId+" as active for saved model "+sm.id);
            }
            // SUCCESS
        	auditTrailService.generic("savedmodel-version-create")
        		.with("projectKey", projectKey)
        	    .with("modelId", sm.id)
        	    .with("versionId", versionId)
        	    .emit();
        }catch(Exception e) {
        	// The failure event uses smId from the path, because sm may not be loaded yet when the
        	// failure happens.
        	auditTrailService.failure("savedmodel-version-create", e)
	    		.with("projectKey", projectKey)
	    		.with("modelId", smId)
	    		.with("versionId", versionId)
	    		.emit();
        	throw e;
        }
    }

	/**
	 * Loads the Python env descriptor for resolvedCodeEnvName where the current node type keeps
	 * it, and rejects deployment modes that node does not support. On an automation node,
	 * versioned envs must be linked from the project's active bundle. It returns normally only
	 * when a descriptor was read.
	 */
	private void checkMLflowProxyCodeEnvConfig(String projectKey, String codeEnvName, SavedModel sm,
			String resolvedCodeEnvName) throws Exception {
		// Check deployment mode compatibility
		
		PythonEnvDesc desc;
		try {
			// The node type decides the source of the descriptor: the env root definition on
			// automation nodes, the design-node env service on design nodes.
			switch(ApplicationConfigurator.getNodeType()) {
			case AUTOMATION: {
				AutomationEnvRootDef envRootDef = automationNodeCodeEnvsService.getEnvRootDef(EnvLang.PYTHON, resolvedCodeEnvName);
				// A missing root definition or a missing deployment mode is treated as the env not
				// existing.
				if(envRootDef != null && envRootDef.deploymentMode != null) {
					
					switch(envRootDef.deploymentMode) {
					case AUTOMATION_SINGLE:
					case AUTOMATION_NON_MANAGED_PATH:
					case EXTERNAL_CONDA_NAMED:
					case PLUGIN_MANAGED:
					case PLUGIN_NON_MANAGED:
					case BUSINESS_APP_MANAGED:
					case BUSINESS_APP_NON_MANAGED: {
						// These modes read the descriptor from the env's single directory.
						File envRootDir = AutomationNodeManagedEnvUtils.getEnvDir(EnvLang.PYTHON, resolvedCodeEnvName);
						desc = (PythonEnvDesc) AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, PythonEnvDesc.class);
						break;
					}
					case AUTOMATION_VERSIONED: {
						// Versioned envs are resolved through the project's currently active
						// bundle, so the env version used is the one that bundle links to.
						BundleDetails bundle = automationBundlesService.getBundleDetails(projectKey, CommonBundleUtils.getActiveBundleId(projectKey));
						EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, resolvedCodeEnvName, projectKey, bundle.bundleId);

						if (versionRef == null) {
							// No link means the env is not part of the active bundle, and the
							// request fails with a coded error that explains this.
							throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_MISSING_ENV_VERSION, "Code environment: " + resolvedCodeEnvName
								+ " is not referenced by the active project bundle. If this code environment is specific to another project bundle, it should not be used for this model.");
						}
						
						// The descriptor is read from the linked version's own directory, not from
						// the env root.
						File envRootDir = AutomationNodeManagedEnvUtils.getEnvVersionDir(EnvLang.PYTHON, resolvedCodeEnvName, versionRef.envVersion);
						desc = (PythonEnvDesc) AutomationNodeManagedEnvUtils.getEnvDesc(envRootDir, PythonEnvDesc.class);
						break;
					}

					default: throw new IllegalArgumentException("Unsupported deployment mode \""+envRootDef.deploymentMode+"\" for code env \""+resolvedCodeEnvName+"\"");
					}
				} else {
					throw new Error("Code environment not found: "+codeEnvName); 
				}
				break;
			}
			case DESIGN: {
				// On a design node, the descriptor itself carries the deployment mode, so reading
				// it and validating the mode happen together.
				desc = (PythonEnvDesc) designNodeCodeEnvsService.getEnvDesc(EnvLang.PYTHON, resolvedCodeEnvName);
				if(desc != null && desc.deploymentMode != null) {
					switch(desc.deploymentMode) {
					case EXTERNAL_CONDA_NAMED:
					case PLUGIN_MANAGED:
					case PLUGIN_NON_MANAGED:
					case BUSINESS_APP_MANAGED:
					case BUSINESS_APP_NON_MANAGED:
					case DESIGN_MANAGED:
					case DESIGN_NON_MANAGED:
					case DSS_INTERNAL:
						// Accepted design modes need no further reading, because desc is already
						// loaded.
						break;

					// Any mode not listed, including the automation-only modes, is rejected with
					// the offending mode and env name.
					default: throw new IllegalArgumentException("Unsupported deployment mode \""+desc.deploymentMode+"\" for code env \""+resolvedCodeEnvName+"\"");
					}
				} else {
					throw new Error("Code environment not found: "+codeEnvName);
				}
				break;
			}
			default:
				throw new Error("Unsupported node type: "+ApplicationConfigurator.getNodeType());
			}

		} catch(CodedIOException e) {
			// Rethrown unchanged, keeping the bundle-specific message, so the IOException branch
			// below does not handle it.
			throw e;
		} catch(IOException e) {
			// Other I/O failures are only logged here. desc becomes null and the check below turns
			// that into the user-facing error.
			logger.error(e);
			desc = null;
		}
		
		// desc can be null after an IOException or when an automation-node descriptor read
		// returned null. Proxy models get an IllegalStateException pointing to an admin, and
		// MLflow models get an IllegalArgumentException.
		if(desc == null) {
			if(sm.savedModelType == SavedModelType.PROXY_MODEL) {
				throw new IllegalStateException("Code environment for External Models not installed. Contact an admin to create it.");
			}
			throw new IllegalArgumentException("Code environment not found: "+codeEnvName);
		}
	}
    
    /**
     * Returns the MLflow import metadata of one version of an external model and needs READ_CONF.
     * DSS_MANAGED models are refused.
     */
    @ResponseBody
    @AuditedCall({"msgType", "savedmodel-version-get-metadata", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/external-ml/metadata", method=RequestMethod.GET)
    public MLFlowModelVersionInfo externalMLGetMetadata(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
    	FullModelId fmi = null;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
    		SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
    		if(sm.savedModelType == SavedModelType.DSS_MANAGED) throw new IllegalArgumentException("Cannot manually get metadata on DSS-managed saved models");
    		// The id is built from the loaded model's own projectKey and id, then used after the
    		// transaction to read the metadata.
    		fmi = new FullModelId(sm.projectKey, sm.id, versionId);
		}
		return fmi.getMLflowImportedModelMetadata();
    }
    
    /**
     * Sets a version's MLflow signature and formats from the request body and needs WRITE_CONF.
     * containerExecConfigName is a required parameter and is mapped through
     * buildContainerExecSelection.
     */
    @AuditedCall({"msgType", "savedmodel-version-save-metadata", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/external-ml/metadata", method=RequestMethod.PUT)
    public void externalMLSetMetadata(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
    		@RequestParam String containerExecConfigName) throws Exception {
        // The body is parsed before authentication, so a malformed body is refused first.
        MLFlowModelVersionInfo newMIM = getRequestBodyAs(req, MLFlowModelVersionInfo.class);
    	AuthCtx authCtx;
    	FullModelId fmi;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
    		SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
    		if(sm.savedModelType == SavedModelType.DSS_MANAGED) throw new IllegalArgumentException("Cannot manually set metadata on DSS-managed saved models");
    		fmi = new FullModelId(sm.projectKey, sm.id, versionId);
		}

    	ContainerExecSelection containerExecSelection = buildContainerExecSelection(containerExecConfigName);
    	// Runs outside the read transaction, with the caller's auth context and the chosen
    	// container mode.
    	mlflowModelOperationsService.setSignatureAndFormats(authCtx, fmi, newMIM, containerExecSelection);
    }
    
    /**
     * Request body for evaluateExternalModel. datasetRef may name a dataset in another project,
     * and samplingParam is passed through to the evaluation.
     */
    static class ExternalModelEvaluateRequest {
    	String datasetRef;
    	String containerExecConfigName;
    	SamplingParam samplingParam;
    }
    
    /**
     * Evaluates an external model version on a dataset, then records the resulting metrics on the
     * saved model. It needs WRITE_CONF on the model's project, plus READ_CONF on the dataset's
     * project when that differs.
     */
    @AuditedCall({"msgType", "savedmodel-version-evaluate-external-model", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/external-ml/actions/evaluate", method=RequestMethod.POST)
    public void evaluateExternalModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
    		@RequestParam(defaultValue="false") boolean useOptimalThreshold,
    		@RequestParam(defaultValue="false") boolean skipExpensiveReports) throws Exception {
    	ExternalModelEvaluateRequest evaluateRequest = getRequestBodyAs(req, ExternalModelEvaluateRequest.class);
    	// The dataset reference is resolved relative to this project before authentication, so its
    	// project key is known for the cross-project check below.
    	AnyLoc datasetLoc = AnyLoc.resolveSmart(projectKey, evaluateRequest.datasetRef);
    	
    	AuthCtx authCtx;
    	SavedModel sm;
    	FullModelId fmi;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
			// The extra READ_CONF check is skipped when the dataset is local. For example,
			// "OTHER.sales" needs READ_CONF on OTHER, while "sales" needs nothing beyond
			// WRITE_CONF here.
			if(!StringUtils.equals(projectKey, datasetLoc.getProjectKey())) {
				permissionsService.checkProjectPrivileges(authCtx, datasetLoc.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
			}
    		sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
    		if(sm.savedModelType == SavedModelType.DSS_MANAGED) throw new IllegalArgumentException("Cannot manually evaluate a DSS-managed saved models");
    		fmi = new FullModelId(sm.projectKey, sm.id, versionId);
		}
		
    	ContainerExecSelection containerExecSelection = buildContainerExecSelection(evaluateRequest.containerExecConfigName);
    	// The evaluation runs outside any transaction. useOptimalThreshold and
    	// skipExpensiveReports default to false.
    	mlflowModelOperationsService.evaluate(authCtx, fmi, evaluateRequest.datasetRef, containerExecSelection, evaluateRequest.samplingParam,
    			useOptimalThreshold, skipExpensiveReports);
    	
    	Map<Metric,String> metricValues = Maps.newHashMap();
    	// Metrics are scooped into a per-version partition, which keeps each version's values
    	// separate. getLastValuesOnModel later matches partitions against a version id.
    	Partition partition = MetricsComputationService.fakeSMVersionPartition(fmi.getSavedModelVersionID());
		metricsComputationService.scoopSavedModelMetrics(sm, partition, metricValues);
		// Saving the metrics needs a write transaction opened as the caller. The metrics
		// environment is rebuilt from general settings on every call.
		try (Transaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			metricsComputationService.saveMetricsValues(authCtx, sm, MetricTargetType.SAVED_MODEL, partition, DateTime.now(), metricValues, buildMetricsEnvironment());
		}

    }

	/**
	 * Maps the container-config request string to a selection. Null, empty or INHERIT gives
	 * INHERIT, and NONE gives NONE. Any other value is taken as a named container config. For
	 * example, "gpu-conf" gives EXPLICIT_CONTAINER with containerConf "gpu-conf".
	 */
	private ContainerExecSelection buildContainerExecSelection(String containerExecConfigName) {
		ContainerExecSelection containerExecSelection = new ContainerExecSelection();
		if(StringUtils.isEmpty(containerExecConfigName) || "INHERIT".equals(containerExecConfigName)) {
			containerExecSelection.containerMode = ContainerExecMode.INHERIT;
		} else if("NONE".equals(containerExecConfigName)) {
			containerExecSelection.containerMode = ContainerExecMode.NONE;
		} else {
			containerExecSelection.containerMode = ContainerExecMode.EXPLICIT_CONTAINER;
			containerExecSelection.containerConf = containerExecConfigName;
		}
		return containerExecSelection;
	}
	
	/**
	 * Builds the environment used when saving API-triggered metrics. startedFromBuild is false,
	 * and the Graphite URL and prefix are copied from the general settings read on each call.
	 */
	private MetricsComputationService.MetricsComputationEnvironment buildMetricsEnvironment() throws IOException {
		MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
		environment.startedFromBuild = false;
		GeneralSettings gs = generalSettingsDAO.read();
		environment.graphiteServerUrl = gs.graphiteServerUrl;
		environment.graphiteMetricPrefix = gs.graphiteMetricPrefix;
		return environment;
	}
    
    /**
     * Request body for savedModelDeleteVersions. removeIntermediate is initialised to true and is
     * passed on only for types handled by the prediction management service, though it is audited
     * for every type.
     */
    static class DeleteSavedModelVersionsParams {
    	public List<String> versions;
    	public boolean removeIntermediate = true;
    }
    
    /**
     * Deletes several versions of one saved model, choosing the deletion service by
     * savedModelType. LLM_GENERIC, agent and retrieval-augmented models delete all requested
     * versions in one write transaction that commits only after the whole loop. PLUGIN_AGENT is
     * refused. Other types go through the prediction management service without a transaction. The
     * audit is then emitted, and unreferenced partitioned models are cleaned last.
     */
    @AuditInline
    @RequestMapping(value="/{smId}/actions/delete-versions", method=RequestMethod.POST)
    public void savedModelDeleteVersion(HttpServletRequest req, HttpServletResponse resp, 
    		@PathVariable String projectKey, @PathVariable String smId) throws Exception {
		// The body is parsed outside the try, so a malformed body produces no failure audit.
		DeleteSavedModelVersionsParams params = getRequestBodyAs(req, DeleteSavedModelVersionsParams.class);
		SavedModel sm;
		try {
        	AuthCtx authCtx;
			try (Transaction t = transactionService.beginRead()) {
				authCtx = authService.getTicketOrKey(req);
				permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
				// Unlike most handlers here, this uses getMandatory.
				sm = savedModelsDAO.getMandatory(projectKey, smId);
			}
			if(sm.savedModelType == SavedModelType.LLM_GENERIC) {
				try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
					// If one deletion throws, commit is never reached and the exception goes to
					// the failure audit. An empty versions list still commits, with a message
					// saying 0 versions were deleted.
					for(String version : params.versions) {
						llmSavedModelsService.deleteLLMGenericModelVersion(authCtx, sm, version, false);
					}
					t.commit("Deleted " + params.versions.size() + " versions from " + projectKey + "." + smId);
				}
			} else if(sm.savedModelType == SavedModelType.PYTHON_AGENT || sm.savedModelType == SavedModelType.TOOLS_USING_AGENT || sm.savedModelType == SavedModelType.STRUCTURED_AGENT) {
				try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
					for(String version : params.versions) {
						savedModelsAgentsService.deleteVersion(sm, version);
					}
					t.commit("Deleted " + params.versions.size() + " versions from " + projectKey + "." + smId);
				}
            } else if(sm.savedModelType == SavedModelType.PLUGIN_AGENT) {
                // Plugin agents cannot have their versions managed through this endpoint.
                throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Version management is not supported on Plugin Agent");
            } else if(sm.savedModelType == SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
				try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
					for(String version : params.versions) {
						retrievalAugmentedLlmService.deleteVersion(sm, version);
					}
					t.commit("Deleted " + params.versions.size() + " versions from " + projectKey + "." + smId);
				}
			} else {
				// Each version is deleted in turn with the caller's removeIntermediate choice. An
				// exception stops the loop, so later versions in the list are left as they are.
				for(String version : params.versions) {
					psmmService.deleteVersion_NT(sm, version, params.removeIntermediate);
				}
			}

			
		} catch(Exception e) {
			auditTrailService.failure("savedmodel-delete-versions", e)
				.with("projectKey", projectKey)
				.with("smId", smId)
				.with("versions", StringUtils.join(params.versions, ","))
				.with("removeIntermediate", params.removeIntermediate)
				.emit();
			throw e;
		}
		// The success event is emitted only when no branch threw. It lists the requested versions
		// joined by commas.
		auditTrailService.generic("savedmodel-delete-versions")
			.with("projectKey", projectKey)
			.with("smId", smId)
			.with("versions", StringUtils.join(params.versions, ","))
			.with("removeIntermediate", params.removeIntermediate)
			.emit();

		// Runs for every model type after the success audit, as the last step of a successful
		// request.
		psmmService.cleanUnreferencedPartitionedModelsNoFail(sm);
	}

    /**
     * Writes a compact summary of one version as JSON, according to the model family. For
     * prediction models, the head ML task's cost matrix weights are copied into classical details
     * first, and sessionDate is set from the train end time. A type matching none of the cases
     * gets no body written.
     */
    @AuditedCall({"msgType", "savedmodel-get-version-details", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/snippet", method=RequestMethod.GET)
    public void getModelVersionSnippet(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        switch(sm.getType()) {
        case PREDICTION: 
        	PredictionModelDetails modelDetails = PredictionResultsReader.makeModelDetails(fmi);
        	
        	// Backfill cost matrix weights from the head ML task
        	MLTask task = fmi.getHeadMLTask();
        	// Tabular but non-classical tasks pass without any backfill. Only non-tabular tasks
        	// are rejected.
        	if (task instanceof TabularPredictionMLTask) {
        		if (task instanceof ClassicalPredictionMLTask) {
        			((ClassicalPredictionModelDetails)modelDetails).headTaskCMW = ((ClassicalPredictionMLTask)task).modeling.metrics.costMatrixWeights;
        		}
        	} else {
        		throw new IllegalArgumentException("Unsupported Prediction task: "+task.getClass().getSimpleName());
        	}
        	
            PredictionModelSnippetData snippet = PredictionResultsReader.makeSnippet(modelDetails);
            // sessionDate mirrors the train end time. For example, an endTime of 12345 gives
            // 12345, and a missing trainInfo gives 0.
            snippet.sessionDate = snippet.trainInfo == null ? 0 : snippet.trainInfo.endTime;
            writeJSON(resp, snippet);
            break;
        case CLUSTERING: writeJSON(resp, ClusteringResultsReader.makeSnippet(ClusteringResultsReader.makeDetails(fmi))); break;
        case LLM_GENERIC_PROMPTABLE_COMPLETION: 
        case LLM_GENERIC_RAW:
        case LLM_CLASSIFICATION:
        	LLMModelDetails llmDetails = LLMModelReader.makeDetails(fmi);
        	writeJSON(resp, LLMModelReader.makeSnippet(llmDetails));
        	break;
        }
    }
    
    /**
     * Writes the full details of one version, read by the family's reader, without the snippet
     * step and without the cost-matrix backfill. A type matching none of the cases gets no body
     * written.
     */
    @AuditedCall({"msgType", "savedmodel-get-version-details", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/details", method=RequestMethod.GET)
    public void getModelVersionDetails(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        switch(sm.getType()) {
        case PREDICTION: writeJSON(resp, PredictionResultsReader.makeModelDetails(fmi)); break;
        case CLUSTERING: writeJSON(resp, ClusteringResultsReader.makeDetails(fmi)); break;
        case LLM_GENERIC_PROMPTABLE_COMPLETION: 
        case LLM_GENERIC_RAW:
        case LLM_CLASSIFICATION: writeJSON(resp, LLMModelReader.makeDetails(fmi)); break;
        }
    }
    
    /**
     * Request body for starting subpopulation and partial-dependence computations. features lists
     * the columns to analyse, and computationParams is forwarded as is.
     */
    static class PosttrainComputationWithFeaturesReq {
    	List<String> features;
    	JsonObject computationParams;
    }
    
    /**
     * Starts the global Shapley feature importance computation for a prediction version and writes
     * whatever the service returns as JSON. It needs WRITE_CONF, and clustering and LLM models are
     * refused with the invalid-parameter code.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-shapley-feature-importance", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/shapley-feature-importance", method=RequestMethod.POST)
    public void computeModelVersionShapleyFeatureImportance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            // The cast requires the caller's auth context to be a DSSAuthCtx. Any other kind fails
            // with a ClassCastException before the privilege check.
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        switch(sm.getType()) {
        case PREDICTION: writeJSON(resp, predictionService.globalExplanationsComputationStart(authCtx, fmi)); break;
        case CLUSTERING: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot compute Shapley feature importance for clustering models");
        case LLM_GENERIC_PROMPTABLE_COMPLETION: 
        case LLM_GENERIC_RAW:
        case LLM_CLASSIFICATION: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot compute Shapley feature importance for LLMs");
        }
    }
    
    /**
     * Starts a subpopulation analysis for a prediction version and needs WRITE_CONF. Clustering
     * and LLM models are refused.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-subpop", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/subpopulation-analyses", method=RequestMethod.POST)
    public void computeModelVersionSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        switch(sm.getType()) {
        case PREDICTION: 
        	// The body is read only in the prediction branch, after the type is known, so refused
        	// types never have their body parsed.
        	PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
        	writeJSON(resp, predictionService.subpopulationComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams, true));
        	break;
        case CLUSTERING: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run subpopulation analysis computation for clustering models");
        case LLM_GENERIC_PROMPTABLE_COMPLETION: 
        case LLM_GENERIC_RAW:
        case LLM_CLASSIFICATION: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run subpopulation analysis computation for LLMs");
        }
    }
    
    /**
     * Reads the stored subpopulation results of a prediction version under READ_CONF. This only
     * reads results and does not start a computation.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-subpop", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/subpopulation-analyses", method=RequestMethod.GET)
    public void getModelVersionSubpopulationAnalyses(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        
        switch(sm.getType()) {
        case PREDICTION: 
        	writeJSON(resp, PredictionResultsReader.makeSubpopulationResults(fmi)); 
        	break;
        case CLUSTERING: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get subpopulation analysis results for clustering models");
        case LLM_GENERIC_PROMPTABLE_COMPLETION: 
        case LLM_GENERIC_RAW:
        case LLM_CLASSIFICATION: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get subpopulation analysis results for LLMs");
        }
    }
    
    /**
     * Starts a partial-dependence computation for a prediction version with the requested features
     * and parameters, and needs WRITE_CONF.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-pdp", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/partial-dependencies", method=RequestMethod.POST)
    public void computeModelVersionPartialDependencies(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        switch(sm.getType()) {
        case PREDICTION:
        	// As with subpopulation analysis, the body is parsed only once the model is known to
        	// be a prediction model.
        	PosttrainComputationWithFeaturesReq computationReq = getRequestBodyAs(req, PosttrainComputationWithFeaturesReq.class);
        	writeJSON(resp, predictionService.pdpComputationStart(authCtx, fmi, computationReq.features, computationReq.computationParams));
        	break;
        case CLUSTERING: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run partial dependency computation for clustering models");
        case LLM_GENERIC_PROMPTABLE_COMPLETION: 
        case LLM_GENERIC_RAW:
        case LLM_CLASSIFICATION: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot run partial dependency computation for LLMs");
        }
    }
    
    /**
     * Reads partial-dependence results from the version's model folder under READ_CONF. Clustering
     * and LLM models are refused.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-pdp", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/partial-dependencies", method=RequestMethod.GET)
    public void getModelVersionPartialDependencies(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        
        switch(sm.getType()) {
        case PREDICTION:
        	writeJSON(resp, PredictionResultsReader.makePartialDependenceResults(fmi.getModelFolder()));
        	break;
        case CLUSTERING: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get partial dependencies results for clustering models");
        case LLM_GENERIC_PROMPTABLE_COMPLETION: 
        case LLM_GENERIC_RAW:
        case LLM_CLASSIFICATION: throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Cannot get partial dependencies results for LLMs");
        }
    }
    
    /**
     * Starts a permutation-importance computation and returns the service's future response. It
     * needs WRITE_CONF, and the model is loaded only to confirm it exists. Only time-series
     * forecasting versions are accepted, and computationParams arrives as a request parameter
     * holding JSON.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-timeseries-permutation-importance", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/timeseries-permutation-importance", method=RequestMethod.POST)
    public @ResponseBody FutureResponse<TimeseriesPredictionPermutationImportance> computeModelVersionTimeseriesPermutationImportance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
    		@RequestParam JsonObject computationParams) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        // The prediction type is read through FullModelId after the transaction, so the check
        // applies to the version, not to the saved model's settings.
        if (!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
        	throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Model is not a timeseries forecasting model. Cannot run permutation importance computation.");
        }
        
        return predictionService.permutationImportanceComputationStart(authCtx, fmi, computationParams);
    }

    /**
     * Returns stored permutation importance for a time-series forecasting version. When none has
     * been computed, it answers 404 with a plain-text message.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-timeseries-permutation-importance", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/timeseries-permutation-importance", method=RequestMethod.GET)
    public @ResponseBody TimeseriesPredictionPermutationImportance getModelVersionTimeseriesPermutationImportance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        
        if (!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
        	throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Model is not a timeseries forecasting model. Cannot fetch permutation importance.");
        }   
        Optional<TimeseriesPredictionPermutationImportance> permutationImportance = fmi.getPermutationImportance();
        if (permutationImportance.isEmpty()) {
        	// The status and message are written directly, and null is returned so Spring adds no
        	// body of its own.
        	resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        	resp.getWriter().write("Permutation importance not found");
        	return null;
        }
        return permutationImportance.get();
    }
    
    /**
     * Starts a per-time-series residuals computation for a forecasting version and returns the
     * future response. It needs WRITE_CONF, and non-forecasting versions are refused.
     */
    @AuditedCall({"msgType", "savedmodel-version-compute-timeseries-residuals", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/timeseries-residuals", method=RequestMethod.POST)
    public @ResponseBody FutureResponse<Map<String,TimeseriesResiduals>> computeModelVersionTimeseriesResiduals(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        if (!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
        	throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Model is not a timeseries forecasting model. Cannot run residuals computation.");
        }
        
        return predictionService.computePerTimeseriesResiduals(authCtx, fmi);
    }

    /**
     * Returns stored residuals keyed by time series. An empty result answers 404 with a plain-text
     * message, the same way the permutation-importance read does.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-timeseries-residuals", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/timeseries-residuals", method=RequestMethod.GET)
    public @ResponseBody Map<String,TimeseriesResiduals> getModelVersionTimeseriesResiduals(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        
        if (!fmi.getPredictionType().equals(PredictionType.TIMESERIES_FORECAST)) {
        	throw new APIIllegalArgumentException(ERR_PUBLICAPI_INVALID_PARAMETER, "Model is not a timeseries forecasting model. Cannot fetch residuals.");
        }   
        Optional<Map<String,TimeseriesResiduals>> residuals = fmi.parseTimeseriesResiduals(Lists.newArrayList());
        if (residuals.isEmpty()) {
        	resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
        	resp.getWriter().write("Residuals not found");
        	return null;
        }
        return residuals.get();
    }
    
    /**
     * Returns per-time-series metrics of a forecasting version under READ_CONF. Partitioned base
     * models give {"perPartition": {partition: metrics}}. Others give {"perTimeseries": ...},
     * taken from the version's forecasting performance.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-per-timeseries-metrics", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/per-timeseries-metrics", method=RequestMethod.GET)
    public void getPerTimeseriesMetrics(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception { 
    	try (Transaction t = transactionService.beginRead()) {
    		DSSAuthCtx authCtx = (DSSAuthCtx)authService.getTicketOrKey(req);
    		permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
    		SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
    	}
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        // The version's ids are validated against the path project before its prediction type is
        // read.
        fmi.checkIdsValidity(projectKey);
        if(fmi.getPredictionType() != PredictionType.TIMESERIES_FORECAST) {
            throw new IllegalArgumentException("Can only fetch per time series metrics for time series forecasting models");
        }
        // Partitioned base models keep one performance set per partition, so the result is keyed
        // by partition instead of by time series.
        if (fmi.isPartitionedBaseModel()) {
            Map<String, PerTimeSeriesMetrics> modelPerf = fmi.getPartitionedTimeseriesForecastingPerfs();
            writeJSON(resp, Map.of("perPartition", modelPerf));
        } else {
        	TimeseriesForecastingModelPerf modelPerf = fmi.getTimeseriesForecastingPerf(true);
        	writeJSON(resp, Map.of("perTimeseries", modelPerf.perTimeseriesMetrics));
        }
    }
    
    /**
     * Returns evaluation forecasts per time series, or per partition for partitioned base models,
     * using the same two JSON shapes as getPerTimeseriesMetrics. It needs READ_CONF and accepts
     * only forecasting versions.
     */
    @AuditedCall({"msgType", "savedmodel-version-get-per-timeseries-metrics", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/per-timeseries-evaluation-forecasts", method=RequestMethod.GET)
    public void getPerTimeseriesEvaluationForecasts(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
    	try (Transaction t = transactionService.beginRead()) {
    		DSSAuthCtx authCtx = (DSSAuthCtx)authService.getTicketOrKey(req);
    		permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
    		SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
    	}
    	FullModelId fmi = new FullModelId(projectKey, smId, versionId);
    	fmi.checkIdsValidity(projectKey);
    	if(fmi.getPredictionType() != PredictionType.TIMESERIES_FORECAST) {
    		throw new IllegalArgumentException("Can only fetch per time series evaluation forecasts for time series forecasting models");
    	}
    	
    	if (fmi.isPartitionedBaseModel()) {
    		Map<String, TimeseriesEvaluationForecasts> modelEvaluationForecasts = fmi.getPartitionedTimeseriesEvaluationForecasts();
    		writeJSON(resp, Map.of("perPartition", modelEvaluationForecasts));
    	} else {
    		TimeseriesEvaluationForecasts modelForecasts = fmi.getTimeseriesEvaluationForecasts();
    		writeJSON(resp, Map.of("perTimeseries", modelForecasts.perTimeseries));
    	}
    }
    
    /**
     * Makes one version active. The privilege is checked in a read transaction, and the switch
     * runs in a write transaction opened as the caller. The response is {"schemaChanged":
     * true|false}. It is true only for prediction or clustering models whose activation reported a
     * change and that feed a downstream recipe.
     */
    @AuditedCall({"msgType", "savedmodel-set-active", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/actions/setActive", method=RequestMethod.POST)
    public void setModelActiveVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
    	AuthCtx authCtx = null;
    	try (Transaction t = transactionService.beginRead()) {
    		authCtx = authService.getTicketOrKey(req);
    		permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
    	}
    	
    	try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
        	SavedModel sm = savedModelsDAO.getMandatory(projectKey, smId);
        	switch(sm.getType()) {
        			case PREDICTION :
        				// Because && short-circuits, the downstream recipe lookup runs only when
        				// setActive returns true. For example, true with no downstream recipe
        				// gives {"schemaChanged":false}.
        				boolean schemaChanged = psmmService.setActive(sm, versionId) && predictionRecipesService.hasDownstreamRecipe(sm);
        				writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged + "}");
        				break;
        			case CLUSTERING:
        				boolean schemaChanged2 = csmmService.setActive(sm, versionId) && clusteringRecipesService.hasDownstreamRecipe(sm);
        				writeJSONString(resp, "{\"schemaChanged\":" + schemaChanged2 + "}");
        				break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                // The agent, LLM_GENERIC and retrieval-augmented checks are separate ifs, so each
                // matching predicate triggers its own service. LLM family models always report
                // schemaChanged false.
                if (sm.savedModelType.isAgent()){
                    savedModelsAgentsService.setVersionActive(sm, versionId);
                }
                if (sm.savedModelType == SavedModelType.LLM_GENERIC) {
                	llmSMService.setLLMGenericVersionActive(sm, versionId);
                }
                if (sm.savedModelType.isRetrievalAugmentedLlm()) {
                    retrievalAugmentedLlmService.setVersionActive(sm, versionId);
                }
                writeJSONString(resp, "{\"schemaChanged\":false}");
                break;
        	}
        	// Commits after any case. A type matching no case writes no body but still commits.
        	t.commit("Set active version of " + projectKey + "." + smId + " to " + versionId);
    	};
    }
    
    /**
     * Stores contentType on the saved model as given. The privilege is checked in a read
     * transaction first, and the write runs as the caller.
     */
    @AuditedCall({"msgType", "savedmodel-set-content-type", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/actions/setContentType", method=RequestMethod.POST)
    public void setModelContentType(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @RequestParam String contentType) throws Exception {
    	AuthCtx authCtx = null;
    	try (Transaction t = transactionService.beginRead()) {
    		authCtx = authService.getTicketOrKey(req);
    		permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
    	}
    	
    	try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
        	SavedModel sm = savedModelsDAO.getMandatory(projectKey, smId);
        	sm.contentType = contentType;
        	savedModelsDAO.save(sm);
        	t.commit("Set content type of " + projectKey + "." + smId + " to " + contentType);
    	};
    }

    /**
     * Returns the computed metrics of the saved model, restricted to a single version. The
     * {versionId:.+} pattern keeps dots in version ids, which Spring would otherwise strip as a
     * file extension.
     */
    @AuditedCall({"msgType", "savedmodel-get-status", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(
            value = {
                    "/{smId}/metrics/{versionId:.+}",
            }, method = RequestMethod.GET)
    public @ResponseBody MetricsService.ComputedMetrics getLastValuesOnModel(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String smId,
            @PathVariable String versionId
    ) throws Exception {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }

        // Uses the model's displayed metrics state when the model has metrics settings, and null
        // otherwise.
        MetricsService.ComputedMetrics list = metricsService.listComputedMetrics_NT(
                sm, MetricTargetType.SAVED_MODEL, sm.metrics != null ? sm.metrics.displayedState : null, true);

        MetricsService.ComputedMetrics restricted = new MetricsService.ComputedMetrics();

        // Keeps only metrics that have a value for this version and trims each one's
        // partitionsWithValue to that single entry. For example, a metric with ["v1","v2"] and
        // versionId "v2" is kept with ["v2"], while one with only ["v1"] is dropped.
        for(MetricsService.ComputedMetric computedMetric : list.metrics) {
            String matches = null;
            for(String computedMetricPartition : computedMetric.partitionsWithValue) {
                if(versionId.equals(computedMetricPartition)) {
                    matches = computedMetricPartition;
                    break;
                }
            }
            // The metric objects returned by the service are modified in place before being added
            // to the restricted result.
            if(matches != null) {
                computedMetric.partitionsWithValue = Lists.newArrayList(matches);
                restricted.metrics.add(computedMetric);
            }
        }
        return restricted;
    }
    
    /**
     * Replaces the user metadata of one version. The model is loaded only to confirm it exists
     * under WRITE_CONF, and the body is parsed and saved after the read transaction closes.
     */
    @AuditedCall({"msgType", "ml-model-save-meta", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/{smId}/versions/{versionId}/user-meta", method = RequestMethod.PUT)
    public void setModelMeta(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId)
            throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
            savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
        }
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);

        ModelUserMeta meta = getRequestBodyAs(req, ModelUserMeta.class);

        mlBaseService.saveModelUserMeta(fmi, meta);
    }

    /**
     * Deletes one saved model through the shared taggable-object deletion service and writes its
     * DeletionResult as JSON. The {smId:.+} pattern keeps dots in the id, so an id such as
     * "OTHER.model" reaches the foreign check and is refused there.
     */
    @AuditedCall({"msgType", "savedmodel-delete", "projectKey", "${projectKey}", "modelId", "${smId}"})
    @RequestMapping(value = "/{smId:.+}", method = RequestMethod.DELETE)
    public void deleteSavedModel(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId
    ) throws Exception {
        Set<DeletionRequestItem> items = new HashSet<>();
        items.add(new DeletionRequestItem(projectKey, ITaggingService.TaggableType.SAVED_MODEL, smId));

        Set<TaggableObjectRef> ignored = new HashSet<>();
        Set<DeletionRequestItem> toDelete = new HashSet<>();
        AuthCtx authCtx = null;
        Map<TaggableObjectsDeletionService.DeletionRequestItem, TaggableObjectsService.TaggableObject> taggableObjectsMap = new HashMap<>(items.size());
        
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            for (DeletionRequestItem dr : items) {
                // An id containing a dot, or an item whose project differs from the path project,
                // counts as foreign and is not deleted.
                boolean isForeign = dr.id.contains(".") || (projectKey != null && !projectKey.equals(dr.projectKey));
                TaggableObjectRef drAsTaggableObjectRef = new TaggableObjectRef(dr.projectKey, dr.type, dr.id);
                // Every requested item is added to the ignored set before the foreign check. The
                // deletion service receives this set together with the items to delete.
                ignored.add(drAsTaggableObjectRef);
                if (!isForeign) {
                    toDelete.add(dr);
                    // Loads the object inside the read transaction so the deletion service gets it
                    // already resolved.
                    TaggableObjectsService.TaggableObject to = taggableObjectsReadService.getMandatoryUnsafe(dr);
                    taggableObjectsMap.put(dr, to);
                    
                } else {
                    throw new Exception(smId + " cannot be deleted because it is a foreign model.");
                }
            }
        }
        // The deletion runs after the read transaction closes and receives the caller's auth
        // context.
        DeletionResult result = taggableObjectsDeletionService.delete_NT(toDelete, taggableObjectsMap, projectKey, ignored, authCtx);
        writeJSON(resp, result);
        
    }

    /**
     * Audit transformer used by the documentation endpoints. When an audit object has projectKey,
     * smId and versionId, it replaces all three with one modelId built from FullModelId's string
     * form.
     */
    public static class FullModelIdTransformer implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
            if (obj.has("projectKey","smId","versionId")) {
                FullModelId fmi = new FullModelId(
                        obj.get().get("projectKey").getAsString(),
                        obj.get().get("smId").getAsString(),
                        obj.get().get("versionId").getAsString());
                obj.without("projectKey","smId","versionId").with("modelId", fmi.toString());
            }
        }
    }

    /**
     * Streams a PMML export of one version. The order is: licence check, id validity, READ_CONF on
     * the version's project, then the export written straight to the response. The success audit
     * records the exporter's exportId, and a failure audit is emitted before the exception is
     * rethrown.
     */
    @AuditInline
    @RequestMapping(value="/{smId}/versions/{versionId}/scoring-pmml", method=RequestMethod.GET)
    public void getModelPmml(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId) throws Exception {
        // Built before the try so that the failure audit can always name the model.
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
    	try {
			ScoringExporter.checkExportLicenced();
	        fmi.checkIdsValidity(projectKey);
	        try (Transaction t = transactionService.beginRead()) {
	    		AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
			}

			ScoringExporter exporter = new ScoringExporter(new PMMLScoring(fmi));
			// The exporter writes the response itself. exportId is read only after exportTo
			// returns, for the audit.
			exporter.exportTo(resp);
			
			// SUCCESS
			auditTrailService.generic("ml-prediction-model-export").with("projectKey", projectKey)
				.with("fullModelId", fmi.toString())
				.with("format", "pmml")
				.with("exportId", exporter.exportId)
				.emit();
    	}catch(Exception e) {
    		auditTrailService.failure("ml-prediction-model-export", e).with("projectKey", projectKey)
				.with("fullModelId", fmi.toString())
				.with("format", "pmml")
				.emit();
    		throw e;
    	}
    }

    /**
     * Streams a JAR export of one version. fullClassName defaults to model.Model and includeLibs
     * to false, and the checks and audits follow the same order as the PMML export.
     */
    @AuditInline
    @RequestMapping(value="/{smId}/versions/{versionId}/scoring-jar", method=RequestMethod.GET)
    public void getModelJar(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
    		@RequestParam(required=false, defaultValue="model.Model") String fullClassName,
    		@RequestParam(required=false, defaultValue="false") boolean includeLibs) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        try {
			ScoringExporter.checkExportLicenced();
	        fmi.checkIdsValidity(projectKey);
			
	        try (Transaction t = transactionService.beginRead()) {
	    		AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
			}
	        
			ScoringExporter exporter = new ScoringExporter(new JarScoring(includeLibs, fmi, fullClassName));
			exporter.exportTo(resp);
			
			// SUCCESS
			auditTrailService.generic("ml-prediction-model-export").with("projectKey", projectKey)
				.with("fullModelId", fmi.toString())
				.with("format", "jar")
				.with("exportId", exporter.exportId)
				.emit();
    	}catch(Exception e) {
    		auditTrailService.failure("ml-prediction-model-export", e).with("projectKey", projectKey)
				.with("fullModelId", fmi.toString())
				.with("format", "jar")
				.emit();
    		throw e;
    	}
    }

    /**
     * Streams a Python export, or an MLflow export when mlflowExport is true, optionally built
     * from the original MLflow model. The audit's format label follows the same flag.
     */
    @AuditInline
    @RequestMapping(value="/{smId}/versions/{versionId}/scoring-python", method=RequestMethod.GET)
    public void getModelPython(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId,
    		@RequestParam(required=false, defaultValue="false") boolean mlflowExport,
    		@RequestParam(required=false, defaultValue="false") boolean useOriginalMLflowModel) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        try {
			ScoringExporter.checkExportLicenced();
	        fmi.checkIdsValidity(projectKey);
	        try (Transaction t = transactionService.beginRead()) {
	    		AuthCtx authCtx = authService.getTicketOrKey(req);
				permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
			}

			ScoringExporter exporter = new ScoringExporter(mlflowExport ? new MLflowScoring(fmi, useOriginalMLflowModel) : new PythonScoring(fmi));
			exporter.exportTo(resp);
			
			// SUCCESS
			auditTrailService.generic("ml-prediction-model-export").with("projectKey", projectKey)
				.with("fullModelId", fmi.toString())
				.with("format", mlflowExport ? "mlflow" : "python")
				.with("exportId", exporter.exportId)
				.emit();
    	}catch(Exception e) {
    		auditTrailService.failure("ml-prediction-model-export", e).with("projectKey", projectKey)
				.with("fullModelId", fmi.toString())
				.with("format", mlflowExport ? "mlflow" : "python")
				.emit();
    		throw e;
    	}
    }
    
    /**
     * Starts exporting one version as a permanent function on a Snowflake connection and returns a
     * future response. No HTTP method is set in the mapping, so any method is accepted.
     */
    @AuditedCall({"msgType", "ml-model-export-to-snowflake-function", 
        "projectKey", "${projectKey}",
        "smId", "${smId}",
        "versionId", "${versionId}",
        "functionName", "${functionName}",
        "connectionName", "${connectionName}"})
    @ResponseBody
    @RequestMapping("/{smId}/versions/{versionId}/export-to-snowflake-function")
    public FutureResponse<Void> exportModelToSnowflakeFunction(HttpServletRequest req, HttpServletResponse resp, 
            @PathVariable String projectKey, 
            @PathVariable String smId,
            @PathVariable String versionId,
            @RequestParam String connectionName,
            @RequestParam String functionName
    ) throws Exception {
        // The licence and id checks run before authentication, so they fail the same way for every
        // caller.
        ScoringExporter.checkExportLicenced();
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        AuthCtx authCtx;
        SnowflakeConnection sfConn;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
            
            // The connection must be a Snowflake connection that the caller can use freely.
            // Otherwise the request fails before any background work starts.
            DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionName);
            if (!(conn instanceof SnowflakeConnection)) {
                throw new IllegalArgumentException("Connection is not a Snowflake connection");
            }
            if (!conn.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("Access to this connection is not authorized.", "connection-access-denied");
            }
            sfConn = (SnowflakeConnection)conn;
        }
        // The export runs in a future thread managed by futureService. The returned response lets
        // the caller follow its progress.
        SnowflakePermanentFunctionExportThread thread = new SnowflakePermanentFunctionExportThread(authCtx, sfConn, fmi, functionName);
        return futureService.runFuture(thread, 0, new TypeToken<FutureResponse<Void>>() {
        });
    }
    
    /**
     * Starts exporting one version to a Databricks model registry, optionally through Unity
     * Catalog, under the given model and experiment names. Like the Snowflake export, it accepts
     * any HTTP method and returns a future response.
     */
    @AuditedCall({"msgType", "ml-model-export-to-databricks-registry", 
        "projectKey", "${projectKey}",
        "smId", "${smId}",
        "versionId", "${versionId}",
        "connectionName", "${connectionName}",
        "useUnityCatalog", "${useUnityCatalog}",
        "modelName", "${modelName}",
        "experimentName", "${experimentName}"})
    @ResponseBody
    @RequestMapping("/{smId}/versions/{versionId}/export-to-databricks-registry")
    public FutureResponse<RequestModelRegistrationResponse> exportToDatabricksRegistry(HttpServletRequest req,
        @PathVariable String projectKey,
        @PathVariable String smId,
        @PathVariable String versionId,
        @RequestParam String connectionName,
        @RequestParam(defaultValue="false") boolean useUnityCatalog,
        @RequestParam String modelName,
        @RequestParam String experimentName) throws Exception {
      ScoringExporter.checkExportLicenced();
      FullModelId fmi = new FullModelId(projectKey, smId, versionId);
      fmi.checkIdsValidity(projectKey);
      DSSAuthCtx authCtx;
      try (Transaction t = transactionService.beginRead()) {
        authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
        projectsService.checkPerm(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
      }
      // The connection is fetched and checked as readable for the caller outside the read
      // transaction, before the background thread is created.
      DatabricksModelDeploymentConnection conn = DatabricksUtils.retrieveMandatoryDatabricksConnectionAndCheckDetailsReadable(authCtx, connectionName);
      FutureThreadBase<RequestModelRegistrationResponse> future = new ExportAndRegisterMLflowModelInFutureThread(authCtx, fmi, conn, useUnityCatalog, modelName, experimentName, List.of());
      return futureService.runFuture(future, 0, new TypeToken<FutureResponse<RequestModelRegistrationResponse>>() {});
    }
    
    /**
     * Generates model documentation from an uploaded template and writes the service's result as
     * JSON. It needs READ_CONF, and its audit ids are collapsed into one modelId by
     * FullModelIdTransformer.
     */
    @AuditedCall(
            value = {"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, 
            transformer = FullModelIdTransformer.class)
    @RequestMapping(value="/{smId}/versions/{versionId}/generate-documentation-from-custom-template", method=RequestMethod.POST)
    public void generateDocumentationFromCustomTemplate(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId,
                                      @PathVariable String versionId, @RequestParam("file") MultipartFile customTemplate) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);        
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }
        // The upload's input stream is passed directly to the generator.
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, customTemplate.getInputStream(), fmi));
    }
    
    /**
     * Generates documentation from a template stored in a managed folder, given by folderId and
     * path. The template file is resolved by the document service before generation.
     */
    @AuditedCall(
            value = {"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, 
            transformer = FullModelIdTransformer.class)
    @RequestMapping(value="/{smId}/versions/{versionId}/generate-documentation-from-template-in-folder", method=RequestMethod.POST)
    public void generateDocumentationFromTemplateInFolder(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId,
                                      @PathVariable String versionId, @RequestParam String folderId, @RequestParam String path) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }
        File template = modelDocumentGenerationService.getTemplate(false, fullModelId, authCtx, projectKey, folderId, path);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }
    
    /**
     * Generates documentation from the default template that the service selects for this full
     * model id.
     */
    @AuditedCall(
            value = {"msgType", "model-document-generation", "projectKey", "${projectKey}", "smId", "${smId}", "versionId", "${versionId}"}, 
            transformer = FullModelIdTransformer.class)
    @RequestMapping(value="/{smId}/versions/{versionId}/generate-documentation-from-default-template", method=RequestMethod.POST)
    public void generateDocumentationFromDefaultTemplate(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String smId,
                                      @PathVariable String versionId) throws Exception {
        FullModelId fmi = new FullModelId(projectKey, smId, versionId);
        fmi.checkIdsValidity(projectKey);
        String fullModelId = fmi.toString();
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, fmi.getProjectKey(), ProjectLevelPrivilegeType.READ_CONF);
        }
        File template = modelDocumentGenerationService.getDefaultTemplate(fullModelId);
        writeJSON(resp, modelDocumentGenerationService.generateDocument(authCtx, projectKey, new FileInputStream(template), fmi));
    }
          
    /**
     * Sends a generated documentation file, found by export id alone, as a DOCX download. The read
     * transaction only resolves the caller's ticket or key.
     */
    @AuditedCall({"msgType", "model-document-download", "projectKey", "${projectKey}", "exportId", "${exportId}"})
    @RequestMapping(value="/documentations/{exportId}", method=RequestMethod.GET)
    public void downloadDocumentation(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String exportId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getTicketOrKey(req);
        }
        File modelDocumentation = modelDocumentGenerationService.getMdgFile(exportId);
        // A null file means the id is unknown or the export has not finished. Both cases answer
        // with NotFoundException.
        if (modelDocumentation == null) {
            throw new NotFoundException("Model Documentation with id '" + exportId + "' doesn't exist or hasn't finished exporting");
        }
        MDGFileUtil.sendDocxDownload(modelDocumentation, resp);
    }
    
    
    /**
     * Sets up monitoring for a version of an external proxy model, using the given connection and
     * wizard settings. It needs WRITE_CONF and refuses any type other than PROXY_MODEL. The
     * settings arrive as a request parameter, and the wizard runs after the transaction closes.
     */
    @AuditedCall({"msgType", "savedmodel-version-external-model-setup-monitoring", "projectKey", "${projectKey}", "modelId", "${smId}", "versionId", "${versionId}"})
    @RequestMapping(value="/{smId}/versions/{versionId}/external-ml/actions/setup-monitoring", method=RequestMethod.POST)
    public void setupExternalModelMonitoring(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String smId, @PathVariable String versionId, @RequestParam String connection, @RequestParam MonitoringWizardSettings params) throws Exception {
    	AuthCtx authCtx;
    	FullModelId fmi;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, ProjectLevelPrivilegeType.WRITE_CONF);
    		SavedModel sm = savedModelsDAO.getMandatoryUnsafe(projectKey, smId);
    		if(sm.savedModelType != SavedModelType.PROXY_MODEL) throw new IllegalArgumentException("Cannot create monitoring on non external (proxy) models");
    		fmi = new FullModelId(sm.projectKey, sm.id, versionId);
		}
    	
    	monitoringWizardService.setupExternalModelMonitoring(authCtx, projectKey, fmi, connection, params);
    }

    /**
     * A single static logger shared by all requests, logging under the dku.savedmodels.api
     * category.
     */
    static DKULogger logger = DKULogger.getLogger("dku.savedmodels.api");
}
