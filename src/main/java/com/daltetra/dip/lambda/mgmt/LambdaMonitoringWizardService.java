/*
 * Creates, reads and removes automated monitoring for one endpoint of an API service deployment.
 * createMonitoring_NT gathers deployment, infrastructure and saved model data in short read
 * transactions and checks that audit logs reach a file-based connection: a fixed connection on
 * Daltetra Cloud, otherwise the event server target that matches the deployment's routing key. It
 * then asks the monitoring wizard to create the logs dataset, evaluation store and recipe, and
 * records a DeploymentMonitoringConfig on the LambdaService in a write transaction. Deployment,
 * infrastructure and status lookups each branch on the deployer mode: LOCAL, REMOTE, or DISABLED,
 * which fails.
 */
package com.daltetra.dip.lambda.mgmt;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.FilesBasedConnectionsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDockerDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.infra.AbstractInfrasService;
import com.daltetra.dip.eventserver.dssmodel.EventServerSettings;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.filters.RoutingKeyFiltering;
import com.daltetra.dip.filters.TopicsFiltering;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.nodeclients.APIDeployerClient;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.processors.ConnectionPathTargetProcessorSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardCreatedSummary;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardService;
import com.daltetra.dip.unifiedmonitoring.wizard.MonitoringWizardSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.studioconfig.DeploymentMonitoringConfig;
import com.daltetra.lambda.model.studioconfig.LambdaService;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LambdaMonitoringWizardService {

    /**
     * On Cloud, ids of non-K8S infrastructures starting with this prefix use the production logs
     * connection. The pre-production prefix does not start with it, so the two prefixes never
     * overlap.
     */
    public static final String CLOUD_PROD_INFRA_PREFIX = "api_space";
    public static final String CLOUD_PROD_CONNECTION_NAME_FOR_LOGS = "customer-audit-log";
    public static final String CLOUD_PREPROD_INFRA_PREFIX = "pre_prod_api_space";
    public static final String CLOUD_PREPROD_CONNECTION_NAME_FOR_LOGS = "customer-pre-prod-audit-log";

    /**
     * Shared dataset names used on Cloud for the "Production" and "Pre Production" stages. Several
     * monitorings can point at one of them, which is why deletion checks for other users of a
     * dataset.
     */
    public static final String CLOUD_PROD_LOGS_DATASET_NAME = "production-apinode-audit-logs";
    public static final String CLOUD_PRE_PROD_LOGS_DATASET_NAME = "pre-production-apinode-audit-logs";
    public static final String CLOUD_LOGS_PATH_WITHIN_CONNECTION = "/apinode-audit-logs/";


    /**
     * K8S infrastructures on Cloud use this single connection whatever their stage or id, plus
     * K8S-specific dataset names and path.
     */
    public static final String CLOUD_K8S_CONNECTION_NAME_FOR_LOGS = "customer-api-audit-log";
    public static final String CLOUD_K8S_PROD_LOGS_DATASET_NAME = "production-api-audit-logs";
    public static final String CLOUD_K8S_PRE_PROD_LOGS_DATASET_NAME = "pre-production-api-audit-logs";
    public static final String CLOUD_K8S_LOGS_PATH_WITHIN_CONNECTION = "/api-audit-logs/";

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private APIServiceDeploymentsService deploymentsService;
    @Autowired
    private DatasetSaveService datasetSaveService;
    @Autowired
    private LambdaServicesCRUDService crudService;
    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private SavedModelsCRUDService smcService;
    @Autowired
    private FilesBasedConnectionsDAO filesBasedConnectionsDAO;
    @Autowired
    private MonitoringWizardService monitoringWizardService;
    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;

    /**
     * Sets up monitoring for one (deployment, endpoint) pair and returns the stored config. It
     * throws IllegalArgumentException in these cases: the deployment has no version, a monitoring
     * already exists for the pair, the infra type is unsupported, the deployment does not pass the
     * logging checks, or the deployed saved model is shared from another project or partitioned.
     * Every check runs before the monitoring wizard creates any flow object.
     */
    public DeploymentMonitoringConfig createMonitoring_NT(String projectKey, String deploymentId, String endpointId, AuthCtx user) throws Exception {
        // Asserted first because the method opens and closes its own transactions one after
        // another below, and calls the monitoring wizard while holding none.
        TransactionContext.assertNoAttachedTransaction();

        ConnectionPathTargetProcessorSettings eventServerSettings = null;
        AbstractAPIServiceDeployment deploymentSettings;
        AbstractAPIDeploymentInfra infra;
        LambdaService service;
        // Everything later steps need is copied into locals here, so that this read transaction
        // can close before the slower steps run.
        try (Transaction t = transactionService.beginRead()) {
            deploymentSettings = this.getDeploymentSettings(deploymentId, user);
            // A deployment without a generations mapping has no deployed version and no audit
            // routing key to build the log path from.
            if (deploymentSettings.generationsMapping == null)
                throw ErrorContext.iae("The deployment does not contain any version.");

            // Outside Daltetra Cloud this throws when no event server target accepts the
            // deployment's audit routing key. On Cloud it stays null, and only the non-Cloud
            // branches below read it.
            if (!DKUApp.isDaltetraCloud())
                eventServerSettings = this.getEventServerSettingsUnsafeAutoTXN(deploymentSettings.generationsMapping.auditRoutingKey);

            // Also enforces that the user can read the infrastructure, throwing otherwise.
            infra = this.getDeploymentInfraSettings(deploymentSettings.infraId, user);
            service = crudService.getMandatoryUnsafe(projectKey, deploymentSettings.publishedServiceId);
            // Only one monitoring is allowed per (deployment, endpoint) pair.
            if (service.getDeploymentMonitoringConfig(deploymentId, endpointId) != null)
                throw new IllegalArgumentException(String.format("A monitoring already exists for deployment (%s, %s)", deploymentId, endpointId));
        }

        // Only Docker-based and static API infrastructures are accepted; any other subtype is
        // rejected here.
        if (!(infra instanceof AbstractAPIDockerDeploymentInfra) && !(infra instanceof StaticAPIDeploymentInfra)) {
            throw new IllegalArgumentException("Automated monitoring is not supported for the selected infrastructure.");
        }

        // On Cloud this rejects infra ids with neither known prefix, so the pre-production branch
        // further down is only reached for ids with the pre-production prefix. Elsewhere it
        // requires event server reporting and per-routing-key and per-topic subfolders, which the
        // non-Cloud path below relies on.
        performFeedbackLoopChecks(user, eventServerSettings, infra, deploymentSettings);

        // The saved model version served by the endpoint comes from the deployment's live status,
        // not from its settings.
        AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus deploymentStatus = this.getDeploymentLightStatus(deploymentId, user);
        BundledSMVersion smv = deploymentStatus.getSMVersion(endpointId);

        // Validate the saved model before creating any flow object, so that nothing is left behind if the checks fail
        if (!smv.originalProjectKey.equals(projectKey)) {
            throw new IllegalArgumentException("Automated monitoring is not yet supported for shared saved models.");
        }

        // Separate short read transaction just to reject partitioned saved models.
        try (Transaction t = transactionService.beginRead()) {
            SavedModel savedModel = smcService.getMandatory(projectKey, smv.originalSavedModelId);
            if (savedModel.isPartitioned()) {
                throw new IllegalArgumentException("Automated monitoring is not supported for partition models.");
            }
        }

        // At this point the original project equals projectKey, so the reference points at a saved
        // model in the current project.
        SmartObjectRef smRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.SAVED_MODEL, smv.originalProjectKey, smv.originalSavedModelId, projectKey);

        DSSConnection connection;
        String customErrorMessage;
        PartitioningScheme partitioningScheme;

        // Filled in by the branch below: the path first, then the connection name once a
        // connection has been chosen.
        AbstractFSDatasetHandler.AbstractFSConfig abstractFSConfig = new AbstractFSDatasetHandler.AbstractFSConfig();
        AbstractDeploymentInfra.InfraType infraType = infra.getInfraType();
        // Handle Daltetra Cloud use case
        if (DKUApp.isDaltetraCloud()) {
            // K8S infrastructures share one connection. Other Cloud ids are split by prefix, and
            // the else branch only sees pre-production ids, because unknown ids have already
            // thrown during the checks.
            if (infraType == AbstractDeploymentInfra.InfraType.K8S) {
                connection = filesBasedConnectionsDAO.getMandatoryConnection(user, CLOUD_K8S_CONNECTION_NAME_FOR_LOGS);
            } else if (infra.id.startsWith(CLOUD_PROD_INFRA_PREFIX)) {
                connection = filesBasedConnectionsDAO.getMandatoryConnection(user, CLOUD_PROD_CONNECTION_NAME_FOR_LOGS);
            } else {
                connection = filesBasedConnectionsDAO.getMandatoryConnection(user, CLOUD_PREPROD_CONNECTION_NAME_FOR_LOGS);
            }
            if (infraType == AbstractDeploymentInfra.InfraType.K8S) {
                abstractFSConfig.path = CLOUD_K8S_LOGS_PATH_WITHIN_CONNECTION;
            } else {
                abstractFSConfig.path = CLOUD_LOGS_PATH_WITHIN_CONNECTION;
            }


            // As the data does not exist so far for this partitioning scheme we will pass the partitioning to the recipe and
            // wait for it to be built
            customErrorMessage = "No inferences have been made to this deployment yet. At least one inference is required to create the dataset.";
            // Cloud logs are partitioned by day.
            partitioningScheme = PartitioningScheme.createTimePartitioningScheme(TimeDimension.Period.DAY);
        } else {
            // eventServerSettings is non-null here because it is always read when not on Cloud.
            connection = filesBasedConnectionsDAO.getMandatoryConnection(user, eventServerSettings.fileLikeConnectionName);
            // The path follows the event server's subfolder-by-topic and subfolder-by-routing-key
            // layout. For example, base "/events" and routing key "rk1" give
            // "/events/apinode-query/rk1". A null base becomes empty, which gives
            // "/apinode-query/rk1".
            abstractFSConfig.path = StringUtils.defaultString(eventServerSettings.fileLikePathWithinConnection) + "/apinode-query/" + StringUtils.defaultString(deploymentSettings.generationsMapping.auditRoutingKey);
            customErrorMessage = String.format("No inferences have been made to this deployment yet. At least one inference is required to create the dataset. Your Event server is configured to persist inference data every %s seconds, you need to wait until this happens to be able to setup the monitoring", eventServerSettings.flushEveryS);

            // Partitioning follows the period configured on the matched event server target.
            partitioningScheme = PartitioningScheme.createTimePartitioningScheme(eventServerSettings.partitioningPeriod);
        }

        abstractFSConfig.connection = connection.name;

        MonitoringWizardSettings.FlowObjectsCreationRequestParams flowObjectsCreationRequestParams = new MonitoringWizardSettings.FlowObjectsCreationRequestParams();
        // Names are built from the deployment ID and endpoint ID; known cloud stages use the shared logs datasets
        try (Transaction t = transactionService.beginRead()) {
            // For example, deployment "dep1" and endpoint "ep1" give the base name "dep1_ep1_mes",
            // which the CRUD service then adjusts for the project.
            flowObjectsCreationRequestParams.mesName = modelEvaluationStoresCRUDService.transmogrifyName(projectKey, deploymentId + '_' + endpointId + "_mes");
            if (DKUApp.isDaltetraCloud()) {
                // Only the exact stage strings "Production" and "Pre Production" map to the shared
                // Cloud datasets. Any other Cloud stage gets a per-endpoint name such as
                // "dep1_ep1_logs", as off Cloud.
                switch (infra.stage) {
                    case "Production":
                        if (infraType == AbstractDeploymentInfra.InfraType.K8S) {
                            flowObjectsCreationRequestParams.inputDatasetName = CLOUD_K8S_PROD_LOGS_DATASET_NAME;
                        } else {
                            flowObjectsCreationRequestParams.inputDatasetName = CLOUD_PROD_LOGS_DATASET_NAME;
                        }
                        break;
                    case "Pre Production":
                        if (infraType == AbstractDeploymentInfra.InfraType.K8S) {
                            flowObjectsCreationRequestParams.inputDatasetName = CLOUD_K8S_PRE_PROD_LOGS_DATASET_NAME;
                        } else {
                            flowObjectsCreationRequestParams.inputDatasetName = CLOUD_PRE_PROD_LOGS_DATASET_NAME;
                        }
                        break;
                    default:
                        flowObjectsCreationRequestParams.inputDatasetName = datasetSaveService.transmogrifyName(projectKey, deploymentId + '_' + endpointId + "_logs");
                }
            } else {
                flowObjectsCreationRequestParams.inputDatasetName = datasetSaveService.transmogrifyName(projectKey, deploymentId + '_' + endpointId + "_logs");
            }
        }

        // Creates the dataset, evaluation store and recipe. It runs outside any transaction of
        // this method, and only the references it returns are kept.
        MonitoringWizardCreatedSummary monitoringWizardCreatedSummary = monitoringWizardService.createMonitoringElements(user, projectKey, connection, abstractFSConfig, flowObjectsCreationRequestParams, smRef, partitioningScheme, customErrorMessage, deploymentId);

        // The service is saved under the logged-in user, and the config is returned only after the
        // commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(user)) {
            // Stores the ids of the created dataset, evaluation store and recipe, plus the store
            // name, so that deletion can find these objects later.
            DeploymentMonitoringConfig deploymentConfig = new DeploymentMonitoringConfig(deploymentId, endpointId, monitoringWizardCreatedSummary.inputDatasetRef.objectId, monitoringWizardCreatedSummary.mesRef.objectId, monitoringWizardCreatedSummary.mesName, monitoringWizardCreatedSummary.recipeRef.objectId);
            logger.info("Add monitoring for deployment :" + deploymentId);
            service.deploymentMonitoring.add(deploymentConfig);
            crudService.save(service);

            t.commit("Monitoring created");
            return deploymentConfig;
        }

    }

    /**
     * Checks that audit logs will land where the monitoring dataset can read them. Off Cloud,
     * eventServerSettings must be non-null.
     */
    private void performFeedbackLoopChecks(AuthCtx user, ConnectionPathTargetProcessorSettings eventServerSettings, AbstractAPIDeploymentInfra infra, AbstractAPIServiceDeployment deployment) {
        // If we are on Daltetra Cloud we don't need any of this and we are getting everything pre-configured
        if (DKUApp.isDaltetraCloud()) {
            // Validating if the connection exists, this is to prevent scenarios where a user would create a custom stage but not get an exception
            validateCloudConnectionAccessible(user, infra);
            return;
        }
        // We are checking if actual logging is configured to report to an event-server
        if (!deployment.getNodeLogging(infra).automaticallyConfigureEventServerReporting) {
            String excMessage = String.format("Auditing & queries logging is not configured for the deployment '%s' on the API infrastructure '%s'. " +
                            "It must be enabled, using a DSS Event Server, to configure the monitoring automatically.", deployment.id,
                    infra.id);
            throw new IllegalArgumentException(excMessage);
        }
        // Checking that event server configuration is proper for monitoring
        if (!eventServerSettings.folderByRoutingKey || !eventServerSettings.folderByTopic)
            throw new IllegalArgumentException("The event-server must enable the subfolder by routing key and subfolder by topic. This must be configured by the administrator.");
    }

    /**
     * An unsupported infra id throws from getLogsConnectionName with its own message. Any failure
     * of the lookup itself is rethrown as IllegalArgumentException naming the connection, with the
     * original exception as the cause.
     */
    private void validateCloudConnectionAccessible(AuthCtx user, AbstractAPIDeploymentInfra infra) {
        String connectionName = getLogsConnectionName(infra);
        try {
            filesBasedConnectionsDAO.getMandatoryConnection(user, connectionName);
        } catch (Exception e) {
            String excMessage = String.format("The connection '%s' to retrieve the logs is not accessible. Please contact your administrator", connectionName);
            throw new IllegalArgumentException(excMessage, e);
        }
    }

    /**
     * K8S is tested first, so a K8S infra gets the K8S connection whatever its id. Examples:
     * "api_space_eu" gives the production connection, "pre_prod_api_space_1" gives the
     * pre-production one, and "custom" throws.
     */
    @Nonnull
    private static String getLogsConnectionName(AbstractAPIDeploymentInfra infra) {
        if (infra.getInfraType() == AbstractDeploymentInfra.InfraType.K8S) {
            return CLOUD_K8S_CONNECTION_NAME_FOR_LOGS;
        }
        if (infra.id.startsWith(CLOUD_PROD_INFRA_PREFIX)) {
            return CLOUD_PROD_CONNECTION_NAME_FOR_LOGS;
        } else if (infra.id.startsWith(CLOUD_PREPROD_INFRA_PREFIX)) {
            return CLOUD_PREPROD_CONNECTION_NAME_FOR_LOGS;
        } else {
            throw new IllegalArgumentException("The infrastructure of this deployment is not supported for automated monitoring.");
        }
    }


    /**
     * Returns the first target, in configured order, whose topics are ALL or include
     * "apinode-query" and whose routing keys are ALL or include the given key. For example, with
     * key rkB, a target with topics ALL and keys {rkA} is skipped, while a next one with topics
     * {apinode-query} and keys ALL matches. The match is cast to
     * ConnectionPathTargetProcessorSettings, whose connection, path, flush and partitioning fields
     * the caller reads.
     */
    private ConnectionPathTargetProcessorSettings getEventServerSettingsUnsafeAutoTXN(String routingKey) throws IOException {
        EventServerSettings ess = generalSettingsDAO.getUnsafeAutoTXN().eventServerSettings;
        return (ConnectionPathTargetProcessorSettings) ess.targets.stream()
                .filter(target ->
                        (target.topicsFiltering.equals(TopicsFiltering.ALL) || target.topics.contains("apinode-query")) &&
                                (target.routingKeysFiltering.equals(RoutingKeyFiltering.ALL) || target.routingKeys.contains(routingKey)
                                ))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("The event server does not have any targets that contains the apinode-query topic and your API service routing key. This must be configured by the administrator."));
    }

    /**
     * Throws if the pair has no monitoring. With deleteObjects, it deletes the logs dataset unless
     * another monitoring references it, then the evaluation store. The config is then removed from
     * the service and saved whether or not objects were deleted.
     */
    public void deleteDeploymentMonitoringMandatoryUnsafe(String projectKey, String deploymentId, String endpointId, boolean deleteObjects, AuthCtx user) throws Exception {
        AbstractAPIServiceDeployment deployment = getDeploymentSettings(deploymentId, user);
        LambdaService service = crudService.getMandatoryUnsafe(projectKey, deployment.publishedServiceId);
        DeploymentMonitoringConfig monitoringConfig = service.getDeploymentMonitoringConfig(deploymentId, endpointId);

        // A null config stops the method here, before monitoringConfig is dereferenced below.
        if (service.getDeploymentMonitoringConfig(deploymentId, endpointId) == null) {
            throw new IllegalArgumentException("No monitoring exists for deployment " + deploymentId);
        }

        if (deleteObjects) {
            // Ensure that we don't delete a dataset used by another monitoring
            if (!isDatasetUsedInAnotherMonitoring(projectKey, monitoringConfig.datasetName, deploymentId, endpointId)) {
                try {
                    datasetSaveService.delete(projectKey, monitoringConfig.datasetName);
                } catch (FileNotFoundException | NotFoundException e) {
                    logger.error(String.format("Dataset %s:%s was not found during deletion, proceeding", projectKey, monitoringConfig.datasetName));
                }
            }

            modelEvaluationStoresCRUDService.performDeletion(user, projectKey, monitoringConfig.mesId, null);
        }
        // Removes the same config instance fetched above from the service's list.
        service.deploymentMonitoring.remove(monitoringConfig);
        crudService.save(service);
    }

    /**
     * Never returns null: when no monitoring exists, it returns a new config built from just the
     * deployment and endpoint ids.
     */
    public DeploymentMonitoringConfig getDeploymentMonitoringMandatoryUnsafe(String projectKey, String deploymentId, String endpointId, AuthCtx user) throws Exception {
        AbstractAPIServiceDeployment deployment = getDeploymentSettings(deploymentId, user);
        LambdaService service = crudService.getMandatoryUnsafe(projectKey, deployment.publishedServiceId);
        DeploymentMonitoringConfig deploymentMonitoringConfig = service.getDeploymentMonitoringConfig(deploymentId, endpointId);

        if (deploymentMonitoringConfig == null) {
            return new DeploymentMonitoringConfig(deploymentId, endpointId);
        }

        return deploymentMonitoringConfig;
    }

    /**
     * Scans the configs of every deployment of the project's services and ignores the monitoring being removed.
     */
    private boolean isDatasetUsedInAnotherMonitoring(String projectKey, String datasetName, String deploymentId, String endpointId) throws IOException {
        // Matches by dataset name only, and a config counts as another one when its deployment or
        // its endpoint differs. For example, removing (dep1, ep1) while (dep2, ep1) uses the same
        // shared Cloud logs dataset returns true, so that dataset is kept.
        for (LambdaService service : crudService.list(projectKey)) {
            for (DeploymentMonitoringConfig config : service.deploymentMonitoring) {
                if (!(config.deploymentId.equals(deploymentId) && config.endpointId.equals(endpointId)) && config.datasetName.equals(datasetName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * LOCAL reads the settings through the local deployments service with the user's checks.
     * REMOTE fetches them through a client acting as the user, closed by try-with-resources.
     * DISABLED and any other mode throw.
     */
    private AbstractAPIServiceDeployment getDeploymentSettings(String deploymentId, AuthCtx user) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                return deploymentsService.getSettingsMandatoryUnsafe_Check(deploymentId, user);
            case REMOTE:
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    return client.getDeploymentSettings(deploymentId);
                }
            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Both modes check read access before returning the infrastructure. In REMOTE mode the access
     * check uses a client acting as the user, while the settings are then fetched with a client
     * built from the deployer ref alone, and only after the check passes.
     */
    private AbstractAPIDeploymentInfra getDeploymentInfraSettings(String infraId, AuthCtx user) throws Exception {
        String cannotReadInfraErrorMessage = String.format("You don't have read access to the infrastructure %s", infraId);

        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                AbstractAPIDeploymentInfra apiDeploymentInfra = apiNodeInfrasDAO.getMandatoryUnsafe(infraId);

                if (!AbstractInfrasService.hasReadPermission(apiDeploymentInfra, user)) {
                    throw new IllegalArgumentException(cannotReadInfraErrorMessage);
                }

                return apiDeploymentInfra;
            case REMOTE:
                boolean canReadInfrastructure;
                try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                    canReadInfrastructure = client.checkInfraReadAccessPermission(infraId);
                }

                if (!canReadInfrastructure) {
                    throw new IllegalArgumentException(cannotReadInfraErrorMessage);
                }

                try (APIDeployerClient client = new APIDeployerClient(ref)) {
                    return (AbstractAPIDeploymentInfra) client.getDeploymentInfraSettings(infraId);
                }
            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Same mode dispatch as the lookups above. In REMOTE mode, any IOException from the client,
     * including on close, is rethrown wrapped in RuntimeException.
     */
    private AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus getDeploymentLightStatus(String deploymentId, AuthCtx user) throws UnauthorizedException, IOException {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        gs.deployerClientSettings.check();
        GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        switch (ref.mode) {
            case DISABLED:
                throw ErrorContext.iae("Deployer support is disabled");
            case LOCAL:
                return (AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus) deploymentsService.getLightStatusMandatoryUnsafe_NT_Check(deploymentId, user);
            case REMOTE:
                try {
                    try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, user)) {
                        return client.getDeploymentLightStatus(deploymentId);
                    }
                } catch (IOException ioException) {
                    throw new RuntimeException(ioException);
                }
            default:
                throw ErrorContext.iaef("Invalid mode for Deployer: %s", ref.mode);
        }
    }

    /**
     * Used to log monitoring creation and datasets not found during deletion.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.lambda.service");
}
