/*
 * Builds a deployable API service package from a project-side service definition. Call the
 * constructor, then init() inside an attached transaction, then build_NT() with no attached
 * transaction. init resolves the saved models and datasets each endpoint references and caches
 * them in referencedModels and referencedDatasets. build_NT writes each endpoint's files and
 * descriptor into targetPackageFS, then config.json, tag.json and design-permissions.json. In dev
 * mode the target is destdir itself; otherwise a temporary zip is written, moved to
 * destdir/package.zip, and the project's Git repository is tagged. dstConfig and
 * builtDatasetResources gather state across endpoints, so one instance serves a single build.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPluginsService;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.badges.ApiServiceTypeBadgesService;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.ProjectLibPathHelper;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.ConfValidators;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.output.ExportToStream;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.meanings.MeaningsDAO;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.openapi.OpenAPIService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DatasetFileTransferer;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.APIServiceCodes;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.CustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.CustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.DatasetResource;
import com.daltetra.lambda.model.serverconfig.DatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaDesignPermissions;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.serverconfig.PyFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.RFunctionEndpointConfig;
import com.daltetra.lambda.model.serverconfig.SQLQueryEndpointConfig;
import com.daltetra.lambda.model.studioconfig.AbstractDSSFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSCustomPythonPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSCustomRPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSDatasetsLookupEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSLambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSPredictionEndpointConfigBase;
import com.daltetra.lambda.model.studioconfig.DSSPredictionFeaturesLeftJoinMapping;
import com.daltetra.lambda.model.studioconfig.DSSPyFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSRFunctionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.DSSSQLQueryEndpointConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.daltetra.lambda.model.studioconfig.OpenAPIDoc;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each builder appends to dstConfig and none of them clear it, so calling build_NT twice on the
 * same instance would list every endpoint twice in config.json.
 */
public class ServicePackager {

	/**
	 * Final archive name inside destdir. The zip is first written as <generationId>.zip in
	 * destdir's parent and only renamed to this once every write and close has succeeded.
	 */
	public static final String PACKAGE_ARCHIVE = "package.zip";
	/**
	 * Written once at the package root. writeObjectIfNotExists means the first standard prediction
	 * endpoint to be built supplies the file, and later ones reuse it.
	 */
	public static final String VARIABLES_CONTEXT_FILE_NAME = "variables_context.json";
	/**
	 * Default package size cap in megabytes, used when dku.apiService.package.maxSizeMB is not
	 * set. It applies only to zip builds, not dev builds.
	 */
	private static final int DEFAULT_EXPORT_MAX_SIZE_MB = 20000;

	/**
	 * These services are null until SpringUtils.autowire runs in the constructor, because the
	 * packager is created with new rather than by Spring.
	 */
	@Autowired private PredictionSMMgmtService predictionMgmtService;
	@Autowired private ClusteringSMMgmtService clusteringMgmtService;
	@Autowired private ISavedModelsCRUDService smCRUDService;
	@Autowired private ManagedFoldersService foldersService;
	@Autowired private DatasetsDAO datasetsDAO;
	@Autowired private DatasetAccessService datasetAccessService;
	@Autowired private TransactionService transactionService;
	@Autowired private MeaningsDAO meaningsDAO;
	@Autowired private MLPluginsService mlPluginsService;
	@Autowired private VariablesService variablesService;
	@Autowired private ProjectsJGitService projectsGitService;
	@Autowired private OpenAPIService openAPIService;
	@Autowired private PasswordEncryptionService passwordEncryptionService;
	@Autowired private ApiServiceTypeBadgesService apiServiceTypeBadgesService;

	/**
	 * Its name becomes the generation id, so the directory name decides both the temporary zip
	 * name and the Git tag suffix.
	 */
	File destdir;
	LambdaService srcConfig;
	/**
	 * Built from the project's permission items and written unchanged as design-permissions.json
	 * at the end of build_NT.
	 */
	private final LambdaDesignPermissions designPermissions;
	/**
	 * Collects endpoints, stdModels and datasetResources while endpoints are built. It is
	 * serialized only after the endpoint loop, so fields set on its objects after they were added
	 * still reach config.json.
	 */
	LambdaServiceConfig dstConfig;
	boolean forDev = false;
	private final String projectKey;
	private final AuthCtx authCtx;
	/**
	 * Assigned only in build_NT: a NativeFS on destdir for dev builds, a ZipWriteFS otherwise.
	 * Every write helper dereferences it, so none of them can run before build_NT starts.
	 */
	private ReadWriteFS targetPackageFS;
	/**
	 * Keyed by full dataset name. A dataset looked up by several endpoints is therefore added to
	 * dstConfig.datasetResources once and dumped once, with the settings of the first mapping that
	 * referenced it.
	 */
	Map<String, DatasetResource> builtDatasetResources = new HashMap<>();

	/**
	 * Later endpoints replace earlier ones with the same id and move to the end. For example, ids
	 * [a(1), b, a(2)] give [b, a(2)]: a(1) is put first, then removed when a(2) arrives, and a(2)
	 * is re-inserted after b.
	 */
	@VisibleForTesting
	static List<DSSLambdaEndpointConfig> deDuplicateEndpointNames(List<DSSLambdaEndpointConfig> endpoints) {
		LinkedHashMap<String, DSSLambdaEndpointConfig> deduplicatedMap = new LinkedHashMap<>();
		for (DSSLambdaEndpointConfig endpoint : endpoints) {
			// The remove is what moves the later duplicate to the end. LinkedHashMap.put on an
			// existing key replaces the value but keeps the key's original position.
			if (deduplicatedMap.containsKey(endpoint.id)) {
				logger.info(String.format("Skipping duplicated endpoint %s", endpoint.id));
				deduplicatedMap.remove(endpoint.id);
			}
			deduplicatedMap.put(endpoint.id, endpoint);
		}
		return new ArrayList<>(deduplicatedMap.values());
	}

	/**
	 * The autowire runs before dstConfig is created and before any service use. A fresh
	 * LambdaServiceConfig starts empty and is filled only by the build methods.
	 */
	public ServicePackager(AuthCtx authCtx, String projectKey, LambdaService config, List<SerializedProject.PermissionItem> permissions, File destdir) {
		this.authCtx = authCtx;
		this.srcConfig = config;
		this.designPermissions = new LambdaDesignPermissions(permissions);
		this.destdir = destdir;
		this.projectKey = projectKey;
		SpringUtils.getInstance().autowire(this);
		this.dstConfig = new LambdaServiceConfig();
	}

	/**
	 * Delegates first so that autowiring and dstConfig setup happen, then switches to dev mode,
	 * where files go straight into destdir with no zip, size cap or Git tag.
	 */
	public ServicePackager(AuthCtx authCtx, String projectKey, LambdaService config, List<SerializedProject.PermissionItem> permissions, File destdir, boolean forDev) {
		this(authCtx, projectKey, config, permissions, destdir);
		this.forDev = forDev;
	}

	/**
	 * Must run with a transaction already attached (it asserts this) because it reads saved models
	 * and datasets through DAO-style services without opening its own. If it is skipped, standard
	 * prediction endpoints fail with "Model is not referenced", and bundled dataset dumps find no
	 * cached Dataset.
	 */
	public void init() throws IOException {
		TransactionContext.assertAttachedTransaction();

		// Uses the same deduplication as build_NT, so both passes see the same endpoint list and
		// the cache matches what is built.
		List<DSSLambdaEndpointConfig> deduplicatedEndpoints = deDuplicateEndpointNames(srcConfig.endpoints);
		for (DSSLambdaEndpointConfig dpec: deduplicatedEndpoints) {
			switch (dpec.type) {
			case STD_PREDICTION:
			case STD_CAUSAL_PREDICTION:
			case STD_FORECAST:
			case STD_CLUSTERING:
				initStdPredictionEndpoint((DSSPredictionEndpointConfig)dpec);
				break;
			case CUSTOM_PREDICTION:
				initCustomPythonPredictionEndpoint((DSSCustomPythonPredictionEndpointConfig)dpec);
				break;	
			case CUSTOM_R_PREDICTION:
				initCustomRPredictionEndpoint((DSSCustomRPredictionEndpointConfig)dpec);
				break;
			case DATASETS_LOOKUP:
				initDatasetsLookupEndpoint((DSSDatasetsLookupEndpointConfig)dpec);
				break;
			// Function and SQL endpoints need nothing preloaded; their folders and code envs are
			// read during build under short read transactions.
			case R_FUNCTION:
			case PY_FUNCTION:
			case SQL_QUERY:
				break;
			default:
				throw new Error("unimplemented");
			}
		}
	}

	/**
	 * Requires that no transaction is attached, because each builder opens its own short read
	 * transactions. A failure in one endpoint is logged and recorded as a fatal message, and the
	 * loop goes on, so the caller must inspect messages. Failures outside the loop delete the
	 * temporary zip and are rethrown.
	 */
	public void build_NT(InfoMessage.InfoMessages messages) throws Exception {
		TransactionContext.assertNoAttachedTransaction();
		// Checked only when JVM assertions are enabled.
		assert (destdir.isDirectory());

		// Provenance record written as tag.json. Its generationId is also reused for the temporary
		// zip name, the OpenAPI version and the Git tag.
		LambdaServiceGenTag genTag = new LambdaServiceGenTag();
		genTag.generationId = destdir.getName();
		genTag.createdOn = System.currentTimeMillis();
		genTag.createdWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
		genTag.createdWithDSSConfVersion = ApplicationConfigurator.getDSSVersion().conf_version;
		genTag.createdWithInstallId = DKUApp.getInstallId();
		genTag.createdOnNodeId = DKUApp.getNodeId();
		genTag.createdOnNodeUrl = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl;
		genTag.originalProjectKey = projectKey;
		genTag.createdBy = authCtx.getIdentifier();
		genTag.releaseNotes = srcConfig.releaseNotes;

		// Sits beside destdir rather than inside it. For destdir /x/v3 the zip is /x/v3.zip until
		// it is moved to /x/v3/package.zip.
		File targetZipTmp = new File(destdir.getParent(), genTag.generationId + ".zip");
		FileOutputStream fileOutputStream = null;
		ExportToStream.MonitoredOutputStream monitoredStream = null;
		if (forDev) {
			targetPackageFS = NativeFS.from(destdir).build();
		} else {
			// The limit is read in megabytes and handed to MonitoredOutputStream, which wraps the
			// file stream the zip is written through.
			long maxFileSizeMB = DKUApp.getParams().getLongParam("dku.apiService.package.maxSizeMB", DEFAULT_EXPORT_MAX_SIZE_MB);
			fileOutputStream = new FileOutputStream(targetZipTmp, false);
			monitoredStream = new ExportToStream.MonitoredOutputStream(fileOutputStream, maxFileSizeMB); 
			targetPackageFS = new ZipWriteFS(monitoredStream);
		}

		try {
			// Same deduplication as init, so the endpoints built here are the ones whose models
			// and datasets were cached.
			List<DSSLambdaEndpointConfig> deduplicatedEndpoints = deDuplicateEndpointNames(srcConfig.endpoints);
			List<OpenAPIDoc> endpointsOAD = new ArrayList<>();
			for (DSSLambdaEndpointConfig dpec: deduplicatedEndpoints) {
				// The OpenAPI doc is collected before the endpoint is built, so it goes into
				// swagger.json even if building that endpoint then fails.
				if (dpec.openAPI != null && dpec.openAPI.enabled) {
					endpointsOAD.add(dpec.openAPI);
				}
				// The inner catch keeps one failing endpoint from aborting the package; only the
				// fatal message records the failure.
				try {
					switch (dpec.type) {
					case STD_PREDICTION:
					case STD_CAUSAL_PREDICTION:
					case STD_FORECAST:				
					case STD_CLUSTERING:
						buildStdPredictionEndpoint((DSSPredictionEndpointConfig)dpec, messages);
						break;
					case CUSTOM_PREDICTION:
						buildCustomPythonPredictionEndpoint((DSSCustomPythonPredictionEndpointConfig)dpec);
						break;
					case CUSTOM_R_PREDICTION:
						buildCustomRPredictionEndpoint((DSSCustomRPredictionEndpointConfig)dpec);
						break;
					case DATASETS_LOOKUP: 
						buildDatasetsLookupEndpoint((DSSDatasetsLookupEndpointConfig) dpec);
						break;
					case R_FUNCTION:
						buildRFunctionEndpoint((DSSRFunctionEndpointConfig) dpec);
						break;
					case PY_FUNCTION:
						buildPyFunctionEndpoint((DSSPyFunctionEndpointConfig) dpec);
						break;
					case SQL_QUERY:
						buildSQLQueryEndpoint((DSSSQLQueryEndpointConfig) dpec);
						break;
					default:
						throw new Error("unimplemented");
					}
				} catch (Exception e) {
					// Both the log entry and the user message carry the "[Endpoint 'id' (type)]"
					// prefix from toEndpointLog.
					logger.errorV(e, toEndpointLog("Error while building endpoint", dpec));
					messages.withFatal(LambdaMgmtCodes.ERR_APINODE_BUILDING_ENDPOINT, toEndpointLog(ExceptionUtils.getMessageWithCauses(e), dpec));
				}
			}

			// write open api doc to file
			if (!endpointsOAD.isEmpty()) {
				// swagger.json is generated only when at least one endpoint has an enabled OpenAPI
				// doc, and hasOpenAPIDoc tells the consumer of config.json to expect it.
				targetPackageFS.writeStringUTF8("swagger.json",
						openAPIService.generateServiceOpenAPIDocContent(
								srcConfig.id,
								destdir.getName(),
								srcConfig.description,
								endpointsOAD
								)
						);
				dstConfig.hasOpenAPIDoc = true;
			}

			// Service-level settings are copied after the endpoints, since they do not depend on
			// them.
			dstConfig.typeBadges = srcConfig.typeBadges.list();
			dstConfig.authMethod = srcConfig.authMethod;
			dstConfig.authRealm = srcConfig.authRealm;
			if( dstConfig.authRealm != null ) {
				// dstConfig.authRealm is the same object as srcConfig.authRealm, so
				// decryptKeysIfEncrypted acts on the source definition's realm as well as on what
				// goes into config.json.
				dstConfig.authRealm.decryptKeysIfEncrypted(passwordEncryptionService);
			}
			dstConfig.oauth2Config = srcConfig.oauth2Config;
			// build_NT runs without an attached transaction, so reading the user-defined meanings
			// needs its own read transaction.
			try (Transaction t = transactionService.beginRead()) {
				dstConfig.userDefinedMeanings = meaningsDAO.listUnsafe();
			}

			// config.json is written last among the descriptors, after every endpoint, model and
			// dataset resource has been appended to dstConfig.
			targetPackageFS.writeObject("config.json", dstConfig);
			targetPackageFS.writeObject("tag.json", genTag);
			targetPackageFS.writeObject("design-permissions.json", this.designPermissions);

		} catch (Exception e) {
			// Dev builds keep whatever was already written into destdir; only the temporary zip is
			// removed.
			if (!forDev) {
				DKUFileUtils.delete(targetZipTmp);
			}
			throw e;
		} finally {
			// The zip filesystem is closed before the streams it writes through, outermost first.
			// This runs on success and on failure, so the file handle is always released before
			// the move or delete that follows.
			if (!forDev) {
				((ZipWriteFS) targetPackageFS).close();
				if (monitoredStream != null) {
					monitoredStream.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			}
		}

		// The move makes package.zip appear only once the archive is complete. If the move fails,
		// both the temporary zip and any partial package.zip are deleted.
		if (!forDev) {
			File packageFile = new File(destdir, PACKAGE_ARCHIVE);
			try {
				FileUtils.moveFile(targetZipTmp, packageFile);
			} catch (Exception e) {
				DKUFileUtils.delete(targetZipTmp);
				DKUFileUtils.delete(packageFile);
				throw e;
			}

			// Add a tag on the Git project to signify that we've built the API node
			String tag = "dss-api-" + projectKey + "-" + srcConfig.id + "-" + genTag.generationId;
			String message = "Created API service for project " + projectKey + ": " + srcConfig.id + " / " + genTag.generationId;
			// Any existing tag with the same name is removed first, so rebuilding the same
			// generation id re-points the tag instead of colliding with it. Example name:
			// dss-api-PROJ-svc-v3.
			projectsGitService.removeProjectTag_NT(projectKey, tag);
			projectsGitService.addProjectTag_NT(authCtx, projectKey, tag, message, null);
		}


		logger.info("Built service zip in " + destdir.getAbsolutePath());
	}

	/**
	 * modelRef is resolved against the service's project. buildStdPredictionEndpoint resolves it
	 * the same way and looks up this map by the resulting AnyLoc, so both resolutions must match.
	 */
	private void initStdPredictionEndpoint(DSSPredictionEndpointConfig srcEP) throws IOException {
		AnyLoc modelLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.modelRef);
		SavedModel sm = smCRUDService.getMandatory(modelLoc.getProjectKey(), modelLoc.getId());
		referencedModels.put(modelLoc, sm);

		initPredictionEndpoint(srcEP);
	}
	/**
	 * Custom prediction endpoints load no saved model; only their enrichment datasets are cached.
	 */
	private void initCustomPythonPredictionEndpoint(DSSCustomPythonPredictionEndpointConfig srcEP) throws IOException {
		initPredictionEndpoint(srcEP);
	}
	private void initCustomRPredictionEndpoint(DSSCustomRPredictionEndpointConfig srcEP) throws IOException {
		initPredictionEndpoint(srcEP);
	}
	private void initPredictionEndpoint(DSSPredictionEndpointConfigBase srcEP) throws IOException {
		initReferencedDatasets(srcEP.enrichMapping);
	}

	/**
	 * Lookup endpoints reuse the enrichment mapping type, so their lookups are cached exactly like
	 * prediction enrichments.
	 */
	private void initDatasetsLookupEndpoint(DSSDatasetsLookupEndpointConfig srcEP) throws IOException {
		initReferencedDatasets(srcEP.lookups);
	}

	/**
	 * Mappings with a blank datasetRef are only warned about here; prepareFeatureMapping later
	 * rejects the same mapping with an exception during build. Datasets are cached under their
	 * full name, which dumpDataset uses as the key.
	 */
	private void initReferencedDatasets(
			List<DSSPredictionFeaturesLeftJoinMapping> mappings) throws IOException {
		for (DSSPredictionFeaturesLeftJoinMapping mapping: mappings) {
			if (StringUtils.isBlank(mapping.datasetRef)) {
				logger.warn("Mapping of type " + mapping.packagingType.name() + " references no dataset, ignoring");
				continue;
			}
			DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(srcConfig.projectKey, mapping.datasetRef);
			referencedDatasets.put(datasetLoc.getFullName(), datasetAccessService.getMandatory(datasetLoc));
		}
	}

	/**
	 * Filled by init and read by buildStdPredictionEndpoint; an absent key there means init did
	 * not see that endpoint.
	 */
	Map<AnyLoc, SavedModel> referencedModels = new HashMap<>();
	Map<String, Dataset> referencedDatasets = new HashMap<>();

	/**
	 * Uses the packager's own project when no other project owns the env.
	 */
	private void dumpCodeEnv(CodeEnvModel.EnvLang envLang, String envName, RelFile endpointDir) throws IOException {
		dumpCodeEnv(envLang, envName, endpointDir, projectKey);
	}

	/**
	 * Writes the env definition to endpoint-<id>/<lang folder>-env-desc. A null envName writes
	 * nothing, not even the folder. Design nodes export by env name alone; automation nodes also
	 * pass the project key.
	 */
	private void dumpCodeEnv(CodeEnvModel.EnvLang envLang, String envName, RelFile endpointDir, String envProjectKey) throws IOException {
		final RelFile targetDir = endpointDir.append(envLang.getFolderName() + "-env-desc");

		if (envName != null) {
			logger.info("Dumping code env " + envLang + " " + envName + " to " + targetDir);
						
			targetPackageFS.makeDirectory(targetDir);
			if( ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.DESIGN ) {
				SpringUtils.getBean(DesignNodeCodeEnvsService.class).exportEnvDefToFS(envLang, envName, targetPackageFS.directoryView(targetDir));
			} else {
				SpringUtils.getBean(AutomationNodeCodeEnvsService.class).exportEnvDefToFS(envProjectKey, envLang, envName, targetPackageFS.directoryView(targetDir));
			}
		}
	}

	/**
	 * Opens its own read transaction, so it must be called with none attached. Only R and PYTHON
	 * select an env; any other language, or a selector returning null, yields null, which makes
	 * dumpCodeEnv skip.
	 */
	private String getCodeEnvName(CodeEnvModel.EnvLang envLang, CodeEnvSelection selection) throws IOException {
		TransactionContext.assertNoAttachedTransaction();
		
		CodeEnvSelector selector = new CodeEnvSelector();
		String envName = null;
		try( Transaction t = transactionService.beginRead() ) {
			switch (envLang) {
			case R:
				envName = selector.selectForRRecipe(projectKey, selection);
				break;
			case PYTHON:
				envName = selector.selectForPythonRecipe(projectKey, selection);
				break;
			default:
				break;
			}
		}
		logger.info("Selected code env " + envLang + " " + envName + " from " + (selection != null ? JSON.prettyLog(selection) : ""));
		return envName;
	}

	/**
	 * Depends on init having cached the model. The active version's folder is copied to
	 * models/<full model name> only once even if several endpoints use the model, but each
	 * endpoint adds its own BundledSMVersion to stdModels.
	 */
	private void buildStdPredictionEndpoint(DSSPredictionEndpointConfig srcEP, InfoMessage.InfoMessages messages) throws Exception {
		AnyLoc modelLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.modelRef);
		SavedModel sm = referencedModels.get(modelLoc);
		if (sm == null) {
			throw ErrorContext.iaef("Model is not referenced in the prediction endpoint: %s (project: %s)", srcEP.modelRef, srcConfig.projectKey);
		}

		// Test queries go to testqueries-<endpoint id>.json at the package root, with nulls kept.
		targetPackageFS.writeStringUTF8(String.format("testqueries-%s.json", srcEP.id), JSON.forFilePrettyWithNulls(srcEP.testQueries));

		String targetModelId = modelLoc.getFullName();
		/* build model and dump */
		{
			final RelFile modelDestDir = new RelFile("models", targetModelId);

			FullModelId fmi;
			// Only prediction and clustering models have an active version resolved here; every
			// other type throws, which build_NT turns into a fatal message for this endpoint.
			switch (sm.getType()) {
				case PREDICTION:
					fmi = predictionMgmtService.getActiveVersionFMI(sm);
					break;
				case CLUSTERING:
					fmi = clusteringMgmtService.getActiveVersionFMI(sm);
					break;
				case LLM_GENERIC_RAW:
				case LLM_GENERIC_PROMPTABLE_COMPLETION:
				case LLM_CLASSIFICATION:
					throw new IllegalArgumentException("LLM not supported here");
				default:
					throw new NotImplementedException("Unimplemented model type: " + sm.getType());
			}

			// copy the model
			copyDirectoryIfNotExists(fmi.getModelFolder(), modelDestDir);

			// Records where the bundled model came from; its id matches the models/ folder name
			// and dstEP.modelId.
			BundledSMVersion smVersion = new BundledSMVersion();
			smVersion.originalProjectKey = modelLoc.getProjectKey();
			smVersion.originalSavedModelId = modelLoc.getId();
			smVersion.originalSavedModelName =  sm.name;
			smVersion.originalSavedModelVersion = sm.activeVersion;
			smVersion.originalSavedModelVersionName = fmi.getUserMeta().name;
			smVersion.id = targetModelId;
			smVersion.modelType = sm.getType();
			dstConfig.stdModels.add(smVersion);

			PredictionEndpointConfig dstEP = new PredictionEndpointConfig();
			dstEP.type = srcEP.type;	
			dstEP.id = srcEP.id;
			dstEP.tags = srcEP.tags;
			// Badges are computed from the endpoint type and tags rather than copied from the
			// source.
			dstEP.typeBadges = apiServiceTypeBadgesService.getEndpointBadges(srcEP.type, srcEP.tags);
			dstEP.modelId = targetModelId;
			dstEP.savedModelType = sm.savedModelType;

			// May dump bundled datasets into the package, so it can take as long as reading the
			// whole dataset.
			prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);
			dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
			dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;

			dstConfig.endpoints.add(dstEP);
			
			// Handling types not listed here fall through with no model-specific extras.
			switch (sm.savedModelType.savedModelHandlingType) {
				case INTERNAL:
					
					// conditional outputs
					writeObjectIfNotExists(
						modelDestDir.append("conditional_outputs.json"),
						sm.conditionalOutputs
					);

					// For partitioned prediction models, each partition's folder is copied to
					// models/<id>/parts/<encoded partition id>, next to the main model folder.
					ResolvedCoreParams coreParams = fmi.getResolvedCoreParams();
					if (coreParams instanceof ResolvedPredictionCoreParams && ((ResolvedPredictionCoreParams) coreParams).isPartitioned()) {
						for (Map.Entry<String, File> entry : fmi.getPartitionModelFolders().entrySet()) {
							final File modelFolder = entry.getValue();
							final RelFile partsDestDir = modelDestDir.append("parts", PartitioningUtils.encode(entry.getKey()));
							copyDirectoryIfNotExists(modelFolder, partsDestDir);
						}
					}
					
					dstEP.computePropensity = srcEP.computePropensity;
					dstEP.individualExplanationParams = srcEP.individualExplanationParams;
					dstEP.outputExplanations = srcEP.outputExplanations;					
					
					// Only these backends need a Python env description. Other internal backends
					// bundle no env for this endpoint.
					if (coreParams.backendType == MLTask.BackendType.PY_MEMORY || coreParams.backendType == MLTask.BackendType.KERAS || coreParams.backendType == MLTask.BackendType.DEEP_HUB) {
						// The env is looked up in the model's own project, which can differ from
						// the service's project when the model reference points elsewhere.
						dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, coreParams.executionParams.envName, new RelFile("endpoint-"+srcEP.id), fmi.getProjectKey());
					}
					
					copyMLPluginsLibs(fmi);
					// Runs last so that it can override the useJava choice made earlier.
					checkScoringCompatibilityAndFixupScoringEngine(messages, fmi, dstEP, srcEP);
					break;
				case EXTERNAL_MLFLOW:
					dstEP.mlFlowOutputStyle = srcEP.mlFlowOutputStyle;
					
					// An MLflow model carries its own Python env name in its imported metadata
					// rather than in core params.
					String codeEnvName = fmi.getMLflowImportedModelMetadata().pythonCodeEnvName;
					dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, codeEnvName, new RelFile("endpoint-"+srcEP.id), fmi.getProjectKey());
					break;
				case PYTHON_AGENT:
				case PLUGIN_AGENT:
				case TOOLS_USING_AGENT:
				case STRUCTURED_AGENT:
					throw new IllegalArgumentException("Agents are not supported in API node");
				case LLM_GENERIC:
					throw new IllegalArgumentException("Fine tuned LLMs are not supported in API node");
				case RETRIEVAL_AUGMENTED_LLM:
					throw new IllegalArgumentException("Augmented LLMs are not supported in API node");
			}
		}

		// Project and global Python libraries are bundled per endpoint under endpoint-<id>/lib.
		copyPythonLibs(srcEP.id);

		// Store the current project variables in the package
		packageVariablesContext();
	}

	/**
	 * Decides dstEP.useJava. Non-standard-prediction endpoints are forced to Python. An
	 * incompatible model is fatal. Requested Python scoring that Python cannot do is fatal.
	 * Requested Java scoring that Java cannot do logs a warning and falls back to Python. Example:
	 * useJava=true with Java incompatible gives useJava=false plus
	 * WARN_APINODE_JAVA_SCORING_NOT_COMPATIBLE.
	 */
	private static void checkScoringCompatibilityAndFixupScoringEngine(
			InfoMessage.InfoMessages messages,
			FullModelId fmi,
			PredictionEndpointConfig dstEP,
			DSSPredictionEndpointConfig srcEP
	) throws IOException {
		// checks that the version of the model that will be deployed on the API node can still be scored by the API node
		if (dstEP.type != LambdaEndpointConfig.EndpointType.STD_PREDICTION) {
			// Java scoring is only used for standard prediction endpoints
			dstEP.useJava = false;
			return;
		}

		// Starts from the user's choice, so on the two fatal paths dstEP keeps whatever the source
		// requested.
		dstEP.useJava = srcEP.useJava;

		PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
		if (!details.apiNodeScoreCompatibility.compatible) {
			messages.withFatal(
					LambdaMgmtCodes.ERR_APINODE_NOT_COMPATIBLE,
					toEndpointLog(
							details.apiNodeScoreCompatibility.reason,
							srcEP
					)
			);
			return;
		}

		final boolean pythonScoringRequested = !dstEP.useJava;
		if (pythonScoringRequested && !details.pythonApiNodeScoreCompatibility.compatible) {
			messages.withFatal(
				LambdaMgmtCodes.ERR_APINODE_NOT_COMPATIBLE,
				toEndpointLog(
					details.pythonApiNodeScoreCompatibility.reason,
					srcEP
				)
			);
			return;
		}

		final boolean javaScoringRequested = dstEP.useJava;
		if (javaScoringRequested && !details.javaScoreCompatibility.compatible) {

			messages.withWarning(
					LambdaMgmtCodes.WARN_APINODE_JAVA_SCORING_NOT_COMPATIBLE,
					toEndpointLog(
							details.javaScoreCompatibility.reason,
							srcEP
					)
			);

			assert details.pythonApiNodeScoreCompatibility.compatible;
			dstEP.useJava = false;
			logger.warn("Java scoring not compatible, falling back to Python. Reason: " + details.javaScoreCompatibility.reason);
		}
	}

	/**
	 * Variables come from the service's project, not from the model's project, and are written
	 * only if no earlier endpoint has already written them.
	 */
	private void packageVariablesContext() throws IOException {
		VariablesContext originModelVariablesContext = variablesService.getForProject(srcConfig.projectKey);
		RelFile variablesContextFile = new RelFile(VARIABLES_CONTEXT_FILE_NAME);
		logger.info("Packaging current state of variables context to endpoint");
		writeObjectIfNotExists(variablesContextFile, originModelVariablesContext);
	}

	/**
	 * Null or empty code or a null modelType fails validation with IllegalArgumentException before
	 * anything is written for this endpoint.
	 */
	private void buildCustomPythonPredictionEndpoint(DSSCustomPythonPredictionEndpointConfig srcEP) throws Exception {
		Validate.notNull(srcEP.modelType);
		Validate.notNull(srcEP.code);
		Validate.notEmpty(srcEP.code);

		CustomPythonPredictionEndpointConfig dstEP = new CustomPythonPredictionEndpointConfig();
		dstEP.id = srcEP.id;
		dstEP.tags = srcEP.tags;
		dstEP.type = LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION;
		dstEP.typeBadges = apiServiceTypeBadgesService.getEndpointBadges(LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION, srcEP.tags);
		dstEP.modelType = srcEP.modelType;

		// The first managed folder copy wins. A folder that does not exist (getOrNull returns
		// null) is skipped silently, but its reference is still recorded.
		targetPackageFS.writeObject("testqueries-"+srcEP.id + ".json", srcEP.testQueries);

		if (!StringUtils.isBlank(srcEP.inputFolderRef)) {
			final AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.inputFolderRef);

			ManagedFolder mf;
			try (Transaction t = transactionService.beginRead()) {
				mf = foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
			}

			if (mf != null) {
				try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
					final RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
					if (!targetPackageFS.exists(targetFolderDir)) {
						handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
						// Makes sure the target directory exists after the transfer, for example
						// when the source folder had nothing to transfer.
						targetPackageFS.makeDirectory(targetFolderDir);
					}
				}
			}

			dstEP.managedFolderRef = folderLoc.getFullName();
		}

		// The user's code is stored as endpoint-<id>/code.py, next to the env description and libs
		// for the same endpoint.
		targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.py", srcEP.code);

		dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
		dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;
		prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);

		// Added before envName is set. Because dstConfig holds this same object and is serialized
		// only at the end, the later envName still reaches config.json.
		dstConfig.endpoints.add(dstEP);
		
		dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.PYTHON, srcEP.getCodeEnvSelection());
		dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, dstEP.envName, new RelFile("endpoint-" + srcEP.id));

		copyPythonLibs(srcEP.id);
	}

	/**
	 * Same flow as the custom Python endpoint, but with R code, an R env and R libs, and the
	 * folder recorded in a list of refs.
	 */
	private void buildCustomRPredictionEndpoint(DSSCustomRPredictionEndpointConfig srcEP) throws Exception {
		Validate.notNull(srcEP.modelType);
		Validate.notNull(srcEP.code);
		Validate.notEmpty(srcEP.code);

		CustomRPredictionEndpointConfig dstEP = new CustomRPredictionEndpointConfig();
		dstEP.id = srcEP.id;
		dstEP.type = LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION;
		dstEP.tags = srcEP.tags;
		dstEP.typeBadges = apiServiceTypeBadgesService.getEndpointBadges(LambdaEndpointConfig.EndpointType.CUSTOM_R_PREDICTION, srcEP.tags);
		
		dstEP.modelType = srcEP.modelType;
		dstEP.userFunctionName = srcEP.userFunctionName;
		dstEP.passArgumentsAsList = srcEP.passArgumentsAsList;

		targetPackageFS.writeObject("testqueries-"+srcEP.id + ".json", srcEP.testQueries);

		if (!StringUtils.isBlank(srcEP.inputFolderRef)) {
			final AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, srcEP.inputFolderRef);

			ManagedFolder mf;
			try (Transaction t = transactionService.beginRead()) {
				mf = foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
			}

			if (mf != null) {
				try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
					final RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
					if (!targetPackageFS.exists(targetFolderDir)) {
						handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
						targetPackageFS.makeDirectory(targetFolderDir);
					}
				}
			}
			dstEP.managedFolderRefs.add(folderLoc.getFullName());
		}

		targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.R", srcEP.code);

		dstEP.returnPostEnrichData = srcEP.returnPostEnrichData;
		dstEP.auditPostEnrichData = srcEP.auditPostEnrichData;
		prepareFeatureMapping(srcEP.enrichMapping, dstEP.enrichMapping);

		dstConfig.endpoints.add(dstEP);
		
		// A null result means no R env is selected, so dumpCodeEnv writes nothing for this
		// endpoint.
		dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.R, srcEP.getCodeEnvSelection());
		dumpCodeEnv(CodeEnvModel.EnvLang.R, dstEP.envName, new RelFile("endpoint-" + srcEP.id));

		copyRLibs(srcEP.id);
	}

	/**
	 * Unlike custom prediction endpoints, function endpoints may reference several managed
	 * folders, each copied once to managed_folders/<full name>.
	 */
	private void buildRFunctionEndpoint(DSSRFunctionEndpointConfig srcEP) throws Exception {
		Validate.notNull(srcEP.code);
		Validate.notEmpty(srcEP.code);

		RFunctionEndpointConfig dstEP = new RFunctionEndpointConfig();
		dstEP.id = srcEP.id;
		dstEP.type = LambdaEndpointConfig.EndpointType.R_FUNCTION;
		dstEP.tags = srcEP.tags;
		dstEP.typeBadges = apiServiceTypeBadgesService.getEndpointBadges(LambdaEndpointConfig.EndpointType.R_FUNCTION,srcEP.tags);
		dstEP.userFunctionName = srcEP.userFunctionName;
		dstEP.passArgumentsAsList = srcEP.passArgumentsAsList;

		targetPackageFS.writeObject("testqueries-"+srcEP.id + ".json", srcEP.testQueries);

		for (AbstractDSSFunctionEndpointConfig.ManagedFolderRef inputFolderRef : srcEP.inputFolderRefs) {
			final AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, inputFolderRef.ref);

			ManagedFolder mf;
			try (Transaction t = transactionService.beginRead()) {
				mf = foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
			}

			if (mf != null) {
				try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
					final RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
					if (!targetPackageFS.exists(targetFolderDir)) {
						handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
						targetPackageFS.makeDirectory(targetFolderDir);
					}
				}
			}
			dstEP.managedFolderRefs.add(folderLoc.getFullName());
		}

		targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.R", srcEP.code);

		dstConfig.endpoints.add(dstEP);
		
		dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.R, srcEP.getCodeEnvSelection());
		dumpCodeEnv(CodeEnvModel.EnvLang.R, dstEP.envName, new RelFile("endpoint-" + srcEP.id));

		copyRLibs(srcEP.id);
	}

	/**
	 * Python counterpart of buildRFunctionEndpoint. It also carries hasCustomResponse and bundles
	 * Python libs instead of R libs.
	 */
	private void buildPyFunctionEndpoint(DSSPyFunctionEndpointConfig srcEP) throws Exception {
		Validate.notNull(srcEP.code);
		Validate.notEmpty(srcEP.code);

		PyFunctionEndpointConfig dstEP = new PyFunctionEndpointConfig();
		dstEP.id = srcEP.id;
		dstEP.type = LambdaEndpointConfig.EndpointType.PY_FUNCTION;
		dstEP.tags = srcEP.tags;
		dstEP.typeBadges = apiServiceTypeBadgesService.getEndpointBadges(LambdaEndpointConfig.EndpointType.PY_FUNCTION,srcEP.tags);
		dstEP.userFunctionName = srcEP.userFunctionName;
		dstEP.hasCustomResponse = srcEP.hasCustomResponse;

		targetPackageFS.writeObject("testqueries-"+srcEP.id + ".json", srcEP.testQueries);

		for (AbstractDSSFunctionEndpointConfig.ManagedFolderRef inputFolderRef : srcEP.inputFolderRefs) {
			final AnyLoc folderLoc = AnyLoc.resolveSmart(srcConfig.projectKey, inputFolderRef.ref);

			ManagedFolder mf;
			try (Transaction t = transactionService.beginRead()) {
				mf = foldersService.getOrNull(folderLoc.getProjectKey(), folderLoc.getId());
			}

			if (mf != null) {
				try (ManagedFolderHandler handler = mf.buildHandler(authCtx)) {
					final RelFile targetFolderDir = new RelFile("managed_folders", folderLoc.getFullName());
					if (!targetPackageFS.exists(targetFolderDir)) {
						handler.transferToReadWriteFS(targetPackageFS, targetFolderDir);
						targetPackageFS.makeDirectory(targetFolderDir);
					}
				}
			}
			dstEP.managedFolderRefs.add(folderLoc.getFullName());
		}

		targetPackageFS.writeStringUTF8("endpoint-" + srcEP.id + "/code.py", srcEP.code);

		dstConfig.endpoints.add(dstEP);
		
		dstEP.envName = getCodeEnvName(CodeEnvModel.EnvLang.PYTHON, srcEP.getCodeEnvSelection());
		dumpCodeEnv(CodeEnvModel.EnvLang.PYTHON, dstEP.envName, new RelFile("endpoint-" + srcEP.id));

		copyPythonLibs(srcEP.id);
	}

	/**
	 * Every query must be non-blank before anything is written. The server-side config is derived
	 * by serializing the source to JSON and parsing it as SQLQueryEndpointConfig, so only fields
	 * with matching names carry over.
	 */
	private void buildSQLQueryEndpoint(DSSSQLQueryEndpointConfig srcEP) throws Exception {
		for (DSSSQLQueryEndpointConfig.DSSSQLQueryEndpointQuery eq: srcEP.queries) {
			ConfValidators.checkNotBlank(eq.query, APIServiceCodes.ERR_ENDPOINT_INVALID_CONFIG, "query");
		}

		targetPackageFS.writeObject("testqueries-"+srcEP.id + ".json", srcEP.testQueries);

		SQLQueryEndpointConfig dstEP = JSON.parse(JSON.json(srcEP), SQLQueryEndpointConfig.class);
		dstConfig.endpoints.add(dstEP);
		// Set after the endpoint is added; the shared reference means config.json still gets the
		// badges.
		dstEP.typeBadges = apiServiceTypeBadgesService.getEndpointBadges(LambdaEndpointConfig.EndpointType.SQL_QUERY, srcEP.tags);
	}

	/**
	 * Lookup endpoints bundle no code or env; only their dataset mappings and test queries go into
	 * the package.
	 */
	private void buildDatasetsLookupEndpoint(DSSDatasetsLookupEndpointConfig srcEP) throws Exception {
		targetPackageFS.writeObject("testqueries-"+srcEP.id + ".json", srcEP.testQueries);

		DatasetsLookupEndpointConfig dstEP = new DatasetsLookupEndpointConfig();
		dstEP.id = srcEP.id;
		dstEP.type = srcEP.type;
		dstEP.tags = srcEP.tags;
		dstEP.typeBadges = apiServiceTypeBadgesService.getEndpointBadges(srcEP.type, srcEP.tags);

		prepareFeatureMapping(srcEP.lookups, dstEP.lookups);

		dstConfig.endpoints.add(dstEP);
	}

	/**
	 * Works in two phases: descriptors are built inside one read transaction, and bundled dumps
	 * run after it closes, because dumpDataset asserts that no transaction is attached. Each
	 * source mapping always yields a destination mapping, but the dataset resource is created only
	 * the first time its full name is seen.
	 */
	private void prepareFeatureMapping(List<DSSPredictionFeaturesLeftJoinMapping> srcMapping, List<PredictionFeaturesLeftJoinMapping> dstMapping) throws Exception {
		TransactionContext.assertNoAttachedTransaction();
		/* Bundled datasets are dumped after the read transaction is closed */
		final List<Pair<RelFile, DatasetLocUtils.DatasetLoc>> datasetsToDump = new ArrayList<>();

		try (Transaction t = transactionService.beginRead()) {
			for (DSSPredictionFeaturesLeftJoinMapping srcM: srcMapping) {
				// Unlike init, which skips blank references, a blank reference here aborts the
				// endpoint.
				if (StringUtils.isBlank(srcM.datasetRef)) {
					// blank mapping
					throw ErrorContext.iae("An enrichment is missing a referenced dataset");
				}

				logger.info("Handling mapping of " + srcM);

				PredictionFeaturesLeftJoinMapping dstM = new PredictionFeaturesLeftJoinMapping();

				DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(srcConfig.projectKey, srcM.datasetRef);
				dstM.on = srcM.on;
				dstM.missingLookupKeyBehavior = srcM.missingLookupKeyBehavior;
				dstM.notFoundBehavior = srcM.notFoundBehavior;
				dstM.multimatchBehavior = srcM.multiMatchBehavior;
				dstM.columnsMapping = srcM.columnsMapping;
				dstM.lookupResource = datasetLoc.getFullName();
				dstMapping.add(dstM);

				// Reusing an existing resource means a second endpoint's packagingType for the
				// same dataset is ignored.
				DatasetResource res = builtDatasetResources.get(datasetLoc.getFullName());
				if (res == null) {
					/* The referenced dataset is not yet in the build */

					res = new DatasetResource();
					res.resourceId = datasetLoc.getFullName();
					res.packagingType = srcM.packagingType;
					res.dssDataset = (SerializedDataset) datasetsDAO.getOrNull(datasetLoc);

					// BUNDLED_TOCONNECTION dumps the data as CSV under datasets/<full name>.
					// REFERENCED keeps only the descriptor and requires a SQL dataset, whose
					// params are resolved against the dataset's own project. Other packaging types
					// get only the descriptor.
					if (srcM.packagingType == DatasetResource.PackagingType.BUNDLED_TOCONNECTION) {
						final RelFile datasetDestDir = new RelFile("datasets", res.resourceId);
						targetPackageFS.makeDirectory(datasetDestDir);
                        res.bundledFormatType = "csv";
						datasetsToDump.add(new Pair<>(datasetDestDir, datasetLoc));
					} else if (srcM.packagingType == DatasetResource.PackagingType.REFERENCED) {
						DatasetHandler.DatasetParams params = res.dssDataset.getParams();
						if (!(params instanceof AbstractSQLDatasetHandler.AbstractSQLConfig)) {
							throw ErrorContext.iaef("Referenced dataset %s is not SQL", res.dssDataset.getFullName());
						}
						/* for referenced datasets, resolve the params against the dataset's project */
						res.dssDataset.setParams(((AbstractSQLDatasetHandler.AbstractSQLConfig)params).getResolved(datasetLoc.getProjectKey()));
					}

					dstConfig.datasetResources.add(res);
					builtDatasetResources.put(datasetLoc.getFullName(), res);
				}
			}
		}

		// Runs after the read transaction closes; each dump streams the whole dataset into the
		// package.
		for (Pair<RelFile, DatasetLocUtils.DatasetLoc> ref: datasetsToDump) {
			dumpDataset(projectKey, ref.first, ref.second);
		}

	}

	/**
	 * Reads the Dataset object cached by init under the same full name. It writes every row,
	 * unpartitioned, as tab-separated CSV through one writer, and cancels the writer on failure
	 * only for zip builds.
	 */
	private void dumpDataset(String projectKey, RelFile destDir, DatasetLocUtils.DatasetLoc loc) throws Exception {

		TransactionContext.assertNoAttachedTransaction();
		logger.info("Dumping dataset " + loc + " to " + destDir);
		Dataset dataset = referencedDatasets.get(loc.getFullName());
		assert dataset != null;

		WarningsContext wc = new WarningsContext();

		StreamColumnFactory scf = new StreamColumnFactory();
		StreamRowFactory srf = new StreamRowFactory();

		// An empty partition on a default scheme gives the unpartitioned output folder layout.
		String outputDir = FilePartitioner.computePartitionRelPathAsFolder(new Partition(null), new PartitioningScheme());

		CSVFormatConfig outputFormatParams = CSVFormatConfig.getStandardTabExcelFormat();

		OutputWriter wr = new DatasetFileTransferer.ResplittableExtensibleReadWriteFSOutputWriter(
				authCtx, projectKey, targetPackageFS, destDir, outputDir, 0, 1,
				"csv", outputFormatParams,
				dataset.getSchema(), wc, Output.WriteMode.APPEND, outputFormatParams.compress, null);
		// The writer must be initialized with the column factory before rows are pushed.
		wr.init(scf);
		try {

			UniversalSingleThreadPusher.push(authCtx,
					dataset, StreamableDatasetSelection.full(),
					(ProcessorOutput) wr, scf, srf);

			// Signals the end of the data once the full selection has been pushed; without it the
			// last output may not be finalized.
			wr.lastRowEmitted();

		} catch (Exception e) {
			if (!forDev) {
				wr.cancel();
			}
			throw e;
		}
	}

	/**
	 * Project library paths are resolved in a short read transaction. Each one that is a directory
	 * is copied to endpoint-<id>/lib/NNN-project. The index counts every path, so ["a", "absent",
	 * "b"] gives 000-project and 002-project. The global library goes to 999-global.
	 */
	private void copyPythonLibs(final String endpointId) throws IOException, DKUSecurityException {
		TransactionContext.assertNoAttachedTransaction();
		
		ProjectLibPathHelper.ProjectLibsPaths libPaths = null;
		try( Transaction t = transactionService.beginRead() ) {
			libPaths = ProjectLibPathHelper.preparePathsWithoutCopy(authCtx, projectKey);
		}
		
		int i = 0;
		for (String chunk : libPaths.pythonPath) {
			File pythonPathChunk = new File(chunk);
			if (pythonPathChunk.isDirectory()) {
				copyDirectoryIfNotExists(pythonPathChunk, "endpoint-" + endpointId + "/lib/" + String.format("%03d", i) + "-project");
			}
			i++;
		}

		File globalPyLibsDir = ProjectLibPathHelper.getGlobalLibPath();
		if (globalPyLibsDir.isDirectory()) {
			copyDirectoryIfNotExists(globalPyLibsDir, "endpoint-" + endpointId + "/lib/999-global");
		}
	}

	/**
	 * Same numbering as copyPythonLibs over the R resource paths. The global R library comes from
	 * $DIP_HOME/lib/R and goes to 00-global; if DIP_HOME is unset the path starts with "null" and
	 * is skipped, since it is not a directory.
	 */
	private void copyRLibs(final String endpointId) throws IOException, DKUSecurityException {
		TransactionContext.assertNoAttachedTransaction();
		
		ProjectLibPathHelper.ProjectLibsPaths libPaths = null;
		try( Transaction t = transactionService.beginRead() ) {
			libPaths = ProjectLibPathHelper.preparePathsWithoutCopy(authCtx, projectKey);
		}
		
		int i = 0;
		for (String chunk : libPaths.rsrcPath) {
			File rPathChunk = new File(chunk);
			if (rPathChunk.isDirectory()) {
				copyDirectoryIfNotExists(rPathChunk, "endpoint-" + endpointId + "/lib/" + String.format("%03d", i) + "-project");
			}
			i++;
		}

		File globalRLibsDir = new File(System.getenv("DIP_HOME") + "/lib/R");
		if (globalRLibsDir.isDirectory()) {
			copyDirectoryIfNotExists(globalRLibsDir, "endpoint-" + endpointId + "/lib/00-global");
		}
	}
	
	/**
	 * Does nothing when the model uses no ML plugins. Otherwise plugin files go into the shared
	 * ml-plugins-lib folder at the package root.
	 */
	private void copyMLPluginsLibs(FullModelId fmi) throws IOException {
		TransactionContext.assertNoAttachedTransaction();
		final RelFile mlPluginsFolder = new RelFile("ml-plugins-lib");
		Map<String, MLPluginsService.PluginInfo> usedPlugins = mlPluginsService.getUsedPlugins(fmi);
		if (usedPlugins == null || usedPlugins.isEmpty()) {
			return;
		}
		
		targetPackageFS.makeDirectory(mlPluginsFolder);
		mlPluginsService.copyNecessaryPluginFiles(targetPackageFS.directoryView(mlPluginsFolder), usedPlugins);
	}

    /**
     * Copies the given {@code from} folder into the {@code  to} folder (relative to the {@link #targetPackageFS}),
     * but only if it doesn't already exist. Does nothing if already existing.
     * @param from the source folder to copy from
     * @param to the destination folder to copy to
     * @throws IOException
     */
    private void copyDirectoryIfNotExists(File from, String to) throws IOException {
        // Converts the slash-separated path string to a RelFile for the main overload.
        copyDirectoryIfNotExists(from, RelFile.fromPath(to));
    }

    /**
	 * Copies the given {@code from} folder into the {@code  to} folder (relative to the {@link #targetPackageFS}),
	 * but only if it doesn't already exist. Does nothing if already existing. 
	 * @param from the source folder to copy from
	 * @param to the destination folder to copy to
	 * @throws IOException
	 */
	private void copyDirectoryIfNotExists(final File from, final RelFile to) throws IOException {
		// An existing destination skips the whole copy; nothing is merged. This is how a model
		// folder shared by several endpoints is bundled only once.
		if (targetPackageFS.exists(to)) {
			return;
		}
		FSUtils.newRecursiveCopy()
		.from(from)
		.to(targetPackageFS, to)
		.run();
	}

	/**
	 * Writes the given {@code obj} to the {@code  to} file (relative to the {@link #targetPackageFS}),
	 * but only if it doesn't already exist. Does nothing if already existing. 
	 * @param to the file to write to
	 * @throws IOException
	 */
	private void writeObjectIfNotExists(final RelFile to, final Object obj) throws IOException {
		// Used for files shared by endpoints, such as the variables context and a model's
		// conditional outputs, where the first writer wins.
		if (targetPackageFS.exists(to)) {
			return;
		}
		targetPackageFS.writeObject(to, obj);
	}


	/**
	 * Example: id "score" with type SQL_QUERY and message "boom" gives "[Endpoint 'score'
	 * (SQL_QUERY)] boom".
	 */
	private static String toEndpointLog(String msg, DSSLambdaEndpointConfig endpointConfig) {
		return "[Endpoint '"+ endpointConfig.id + "' (" + endpointConfig.type + ")] " + msg;
	}

	/**
	 * Static so that the static deDuplicateEndpointNames and
	 * checkScoringCompatibilityAndFixupScoringEngine can log without an instance.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.lambda.packager");
}
