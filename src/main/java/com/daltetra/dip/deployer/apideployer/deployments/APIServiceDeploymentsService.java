/*
 * Manages API deployments on top of the common deployments service. It supplies the API-specific
 * DAO and package check, encrypts query keys on save, and dispatches deploy and undeploy by infra
 * kind to AbstractAPIServiceDeploymentManager. Endpoint lists and test queries are read straight
 * from version archives. Status and query methods load the deployment and infra in a short read
 * transaction, then do archive reads, node HTTP calls or kubectl after closing it. Query access
 * goes to whoever passes the deploy-permission check or matches one of the deployment's query
 * authorizations.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.APIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentLightStatus;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.deployer.common.infra.DeploymentInfrasDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.nodeclients.NodeHTTPClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ZipUtils;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

/**
 * The deployments of the API deployer: versions of a published API service onto an API infra. An
 * update puts the versions on the infra's nodes; queries go to the deployment's nodes, for those
 * who deploy it or whom it authorizes to query it through the deployer.
 */
@Service
public class APIServiceDeploymentsService extends AbstractDeploymentsService<AbstractAPIServiceDeployment, PublishedAPIServicesService.PublishedAPIService, AbstractAPIDeploymentInfra> {
    @Autowired private ApiNodeInfrasDAO infrasDAO;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    @Override
    protected String getDeployerFolder() {
        return "api-deployer";
    }

    @Override
    protected Class<AbstractAPIServiceDeployment> getDeploymentClass() {
        return AbstractAPIServiceDeployment.class;
    }

    @Override
    protected DeploymentInfrasDAO<AbstractAPIDeploymentInfra> getInfrasDAO() {
        return infrasDAO;
    }

    @Override
    protected PublishedAPIServicesService getPublishedItemsService() {
        return publishedAPIServicesService;
    }

    @Override
    protected void checkPackageExists(String publishedServiceId, String version) {
        // The returned package is discarded, so the check lies entirely in whether the lookup
        // throws.
        publishedAPIServicesService.getPackageMandatoryUnsafe(publishedServiceId, version);
    }

    /**
     * Builds an unsaved deployment whose generations mapping is built from the one version;
     * nothing is stored until create_Check.
     */
    public static APIServiceDeployment build(String deploymentId, String publishedServiceId, String infraId, String version) {
        APIServiceDeployment d = new APIServiceDeployment();
        d.id = deploymentId;
        d.publishedServiceId = publishedServiceId;
        d.infraId = infraId;
        d.generationsMapping = GenerationsMapping.single(version);
        return d;
    }

    /** Creates the deployment of that version (in the thread's write transaction); answers its id. */
    public String create_Check(AuthCtx authCtx, String deploymentId, String publishedServiceId, String infraId, String version, String endpointId,
                               PublishedApiServicePackageInfo publishedPackageInfo, boolean ignored,
                               List<AbstractAPIServiceDeployment.AuthorizationItem> authorizationsToQueryThroughDeployer,
                               JsonObject k8sDeploymentSettings) throws DKUSecurityException {
        APIServiceDeployment d = build(deploymentId, publishedServiceId, infraId, version);
        d.authorizationsToQueryThroughDeployer = authorizationsToQueryThroughDeployer;
        // The base create_Check receives the built deployment with the caller's query
        // authorizations attached.
        return create_Check(authCtx, d);
    }

    @Override
    public void save_Check(AbstractAPIServiceDeployment d, AuthCtx authCtx, boolean creation) throws DKUSecurityException {
        // Runs on every save, creation or update, before the base save, so keys are encrypted when
        // stored. deployOnStatic and runQueries_NT_Check decrypt them again.
        d.auth.encryptKeysIfNotEncrypted(passwordEncryptionService);
        super.save_Check(d, authCtx, creation);
    }

    @Override
    public void switchVersion(String deploymentId, String newVersionId, AuthCtx authCtx) throws DKUSecurityException {
        AbstractAPIServiceDeployment d = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
        // Replaces the whole mapping with one built from the new version, then saves as an update
        // with the same permission check.
        d.generationsMapping = GenerationsMapping.single(newVersionId);
        save_Check(d, authCtx, false);
    }

    public FutureResponse<AbstractAPIServiceDeploymentManager.APIDeploymentReport> executeOneStepSync_NT_Check(AuthCtx authCtx, String deploymentId,
                                                                                                          boolean isFullUpdate) throws Exception {
        // Starts the update through the base with a fresh APIDeploymentReport, which deploy_NT
        // later fills. The Gson TypeToken keeps the report's generic type for the base.
        return startUpdate_NT_Check(authCtx, deploymentId, new AbstractAPIServiceDeploymentManager.APIDeploymentReport(),
                new TypeToken<FutureResponse<AbstractAPIServiceDeploymentManager.APIDeploymentReport>>() {});
    }

    public FutureResponse<AbstractAPIServiceDeploymentManager.APIDeploymentReport> executeOneStepSync_NT_Check(AuthCtx authCtx, String deploymentId,
                                                                                                          String updateMode, boolean rebuildCodeEnv) throws Exception {
        return executeOneStepSync_NT_Check(authCtx, deploymentId, rebuildCodeEnv);
    }

    @Override
    protected void deploy_NT(AbstractAPIServiceDeployment d, AbstractAPIDeploymentInfra infra, AuthCtx authCtx, DeploymentReport report) throws Exception {
        // The cast holds because executeOneStepSync_NT_Check hands the base an
        // APIDeploymentReport; any other report type would throw ClassCastException here.
        AbstractAPIServiceDeploymentManager.APIDeploymentReport r = (AbstractAPIServiceDeploymentManager.APIDeploymentReport) report;
        // Validation runs before any archive is resolved or any node is contacted.
        d.generationsMapping.validate();
        r.serviceId = d.getDeployedServiceId();
        r.versions = d.getDeployedVersions();
        List<File> archives = new ArrayList<>();
        // Archives are listed in version order, and deployOnStatic extracts them into folders
        // named by that index, so archive i holds version i.
        for (String v : r.versions) archives.add(PublishedAPIServicesService.getPackageFile(d.publishedServiceId, v));
        // Dispatch is by infra class: static nodes need the archives, while Kubernetes needs only
        // the ids and versions that go into the pod's environment.
        if (infra instanceof StaticAPIDeploymentInfra s) {
            AbstractAPIServiceDeploymentManager.deployOnStatic(s, d, archives, passwordEncryptionService, r);
        } else if (infra instanceof K8SAPIDeploymentInfra k) {
            AbstractAPIServiceDeploymentManager.deployOnK8S(k, d, r);
        }
    }

    @Override
    protected void undeploy_NT(AbstractAPIServiceDeployment d, AbstractAPIDeploymentInfra infra, AuthCtx authCtx) throws Exception {
        // Same dispatch as deploy_NT; undeployFromStatic tolerates nodes that no longer have the
        // service.
        if (infra instanceof StaticAPIDeploymentInfra s) {
            AbstractAPIServiceDeploymentManager.undeployFromStatic(s, d);
        } else if (infra instanceof K8SAPIDeploymentInfra k) {
            AbstractAPIServiceDeploymentManager.undeployFromK8S(k, d);
        }
    }

    @Override
    protected DeploymentLightStatus newLightStatus(AbstractAPIServiceDeployment d) throws IOException {
        // For each endpoint that serves a standard model, records that model's entry. Versions are
        // read in deployment order, and putIfAbsent keeps the first version's entry for an
        // endpoint id.
        AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus ret = new AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus();
        for (String v : d.getDeployedVersions()) {
            File archive = PublishedAPIServicesService.getPackageFile(d.publishedServiceId, v);
            // A missing archive skips the version, as does a null config, instead of failing the
            // status.
            LambdaServiceConfig config = archive.isFile() ? ZipUtils.readFileContentJSON(archive, "config.json", LambdaServiceConfig.class) : null;
            if (config == null) continue;
            for (LambdaEndpointConfig ep : config.endpoints) {
                if (!(ep instanceof PredictionEndpointConfig pep)) continue;
                // Matches the endpoint's modelId against the package's standard models by id; an
                // endpoint whose model is absent gets no entry.
                config.stdModels.stream().filter(smv -> smv.id.equals(pep.modelId)).findFirst()
                        .ifPresent(smv -> ret.endpointsSMVersions.putIfAbsent(ep.id, smv));
            }
        }
        return ret;
    }

    /** As the base, with a refusal as an {@link UnauthorizedException}. */
    @Override
    public DeploymentLightStatus getLightStatusMandatoryUnsafe_NT_Check(String deploymentId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        // The UnauthorizedException clause comes first so it is rethrown unchanged. Any other
        // DKUSecurityException is rewrapped with the deployment-read code, so callers see a single
        // refusal type.
        try {
            return super.getLightStatusMandatoryUnsafe_NT_Check(deploymentId, authCtx);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (DKUSecurityException e) {
            throw new UnauthorizedException(e.getMessage(), "deployment-read");
        }
    }

    /** The endpoints of a version, from its package, with their test queries. */
    public List<APIServiceDeploymentHeavyStatus.EndpointSummary> readEndpoints(String publishedServiceId, String version) throws IOException {
        // Endpoints come in config order. A missing archive or a null config gives an empty list
        // rather than an error.
        File archive = PublishedAPIServicesService.getPackageFile(publishedServiceId, version);
        List<APIServiceDeploymentHeavyStatus.EndpointSummary> ret = new ArrayList<>();
        LambdaServiceConfig config = archive.isFile() ? ZipUtils.readFileContentJSON(archive, "config.json", LambdaServiceConfig.class) : null;
        if (config == null) return ret;
        for (LambdaEndpointConfig ep : config.endpoints) {
            APIServiceDeploymentHeavyStatus.EndpointSummary es = new APIServiceDeploymentHeavyStatus.EndpointSummary();
            es.id = ep.id;
            // The type stays null when the endpoint config has none, otherwise it is the enum
            // constant's name.
            es.type = ep.type == null ? null : ep.type.name();
            // Test queries come from testqueries-<endpoint id>.json in the same archive; a null
            // read leaves the list empty.
            ApiEndpointQuery[] tq = ZipUtils.readFileContentJSON(archive, "testqueries-" + ep.id + ".json", ApiEndpointQuery[].class);
            if (tq != null) es.testQueries.addAll(List.of(tq));
            ret.add(es);
        }
        return ret;
    }

    public APIServiceDeploymentHeavyStatus getHeavyStatus_Unsafe_NT_Check(AuthCtx authCtx, String deploymentId, boolean withServiceStatus) throws Exception {
        // The caller is both the context and the identity checked for read access.
        return getHeavyStatusUnsafe_NT(authCtx, authCtx, deploymentId, withServiceStatus);
    }

    /**
     * The endpoints of the deployment's versions and, with the service status, whether each node runs
     * the service; {@code checkAs} must read the deployment.
     */
    public APIServiceDeploymentHeavyStatus getHeavyStatusUnsafe_NT(AuthCtx authCtx, AuthCtx checkAs, String deploymentId, boolean withServiceStatus)
            throws Exception {
        AbstractAPIServiceDeployment d;
        AbstractAPIDeploymentInfra infra;
        // The read transaction covers only the two lookups; archive reads and node calls below run
        // after it closes, so they never hold it.
        try (Transaction t = transactionService.beginRead()) {
            d = getSettingsMandatoryUnsafe_Check(deploymentId, checkAs);
            infra = infrasDAO.getMandatoryUnsafe(d.infraId);
        }
        APIServiceDeploymentHeavyStatus ret = new APIServiceDeploymentHeavyStatus();
        ret.deploymentId = d.id;
        ret.serviceId = d.getDeployedServiceId();
        for (String v : d.getDeployedVersions()) {
            for (APIServiceDeploymentHeavyStatus.EndpointSummary es : readEndpoints(d.publishedServiceId, v)) {
                // Endpoint ids are merged across versions and the first version listing an id
                // wins. With versions v1 and v2 both having endpoint predict, v1's summary and
                // test queries are kept.
                if (ret.endpoints.stream().noneMatch(e -> e.id.equals(es.id))) ret.endpoints.add(es);
            }
        }
        // Without the service status, nodes stays empty and health stays HEALTHY.
        if (!withServiceStatus) return ret;
        if (infra instanceof StaticAPIDeploymentInfra s) {
            for (StaticAPIDeploymentInfra.APINode node : s.apiNodes) {
                APIServiceDeploymentHeavyStatus.NodeStatus ns = new APIServiceDeploymentHeavyStatus.NodeStatus();
                ns.url = node.url;
                try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.adminAPIKey)) {
                    // Asks the node for its service list with the admin key and looks for an entry
                    // whose serviceId equals the deployed service id. An entry without serviceId
                    // throws and counts as a node error.
                    for (JsonElement e : JsonParser.parseString(client.get("/admin/api/services")).getAsJsonArray()) {
                        if (ret.serviceId.equals(e.getAsJsonObject().get("serviceId").getAsString())) ns.serviceDeployed = true;
                    }
                    if (!ns.serviceDeployed) ret.health = APIServiceDeploymentHeavyStatus.Health.UNHEALTHY;
                } catch (Exception e) {
                    ns.errorMessage = e.getMessage();
                    ret.health = APIServiceDeploymentHeavyStatus.Health.ERROR;
                }
                ret.nodes.add(ns);
            }
        } else if (infra instanceof K8SAPIDeploymentInfra k) {
            // Kubernetes gets one pseudo-node named after the namespace, such as
            // kubernetes:default. A kubectl failure in isRunningOnK8S is not caught and fails the
            // whole call.
            APIServiceDeploymentHeavyStatus.NodeStatus ns = new APIServiceDeploymentHeavyStatus.NodeStatus();
            ns.url = "kubernetes:" + k.namespace;
            ns.serviceDeployed = AbstractAPIServiceDeploymentManager.isRunningOnK8S(k, d);
            if (!ns.serviceDeployed) ret.health = APIServiceDeploymentHeavyStatus.Health.UNHEALTHY;
            ret.nodes.add(ns);
        }
        return ret;
    }

    /** Whether the caller may query the deployment through the deployer: deploys it, or is authorized on it. */
    private boolean mayQuery(AbstractAPIServiceDeployment d, AuthCtx authCtx) {
        // Deploy permission is tried first. A refusal or a NotFoundException falls back to the
        // grant list, where a null list or no match denies.
        try {
            checkDeployPermissions(d.infraId, d.publishedServiceId, authCtx);
            return true;
        } catch (DKUSecurityException | NotFoundException e) {
            // A grant with group analysts, for example, admits any caller whose groups include
            // analysts; a user grant must equal the caller's associated user.
            return d.authorizationsToQueryThroughDeployer != null && d.authorizationsToQueryThroughDeployer.stream()
                    .anyMatch(a -> (a.user != null && a.user.equals(authCtx.getAssociatedDSSUser()))
                            || (a.group != null && authCtx.getGroups() != null && authCtx.getGroups().contains(a.group)));
        }
    }

    /**
     * One query's outcome: status 200 with the parsed response, or the node's error status and
     * message with no response.
     */
    public static class QueryResult {
        public ApiEndpointQuery query;
        public String nodeUrl;
        public int status;
        public JsonElement response;
        public String error;
    }

    public static class QueriesResult {
        public String deploymentId;
        public String endpointId;
        public List<QueryResult> responses = new ArrayList<>();
    }

    /**
     * Sends each query to the endpoint on the deployment's first API node (with the deployment's
     * first query key, if any), and answers what the node answered to each.
     */
    public QueriesResult runQueries_NT_Check(String deploymentId, String endpointId, AuthCtx authCtx, List<ApiEndpointQuery> queries, String nodeUrl,
                                             boolean isTestQueries, boolean adaptQueryForInfraType) throws Exception {
        AbstractAPIServiceDeployment d;
        AbstractAPIDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            // The deployment is fetched with getOrNullUnsafe and access is decided by mayQuery
            // alone, which also admits callers who are only granted querying.
            d = getOrNullUnsafe(deploymentId);
            if (d == null) throw new NotFoundException("Deployment " + deploymentId + " does not exist");
            if (!mayQuery(d, authCtx)) throw new DKUSecurityException("Action forbidden, you may not query deployment " + deploymentId);
            infra = infrasDAO.getMandatoryUnsafe(d.infraId);
        }
        // Only static infras are queried through the deployer; a Kubernetes infra or one without
        // nodes is refused before any call.
        if (!(infra instanceof StaticAPIDeploymentInfra s) || s.apiNodes.isEmpty()) {
            throw ErrorContext.iaef("Deployment %s runs on no API node that the deployer reaches", deploymentId);
        }
        // Without nodeUrl the first node answers; otherwise nodeUrl must equal a node's url
        // exactly or the call fails.
        StaticAPIDeploymentInfra.APINode node = nodeUrl == null ? s.apiNodes.get(0)
                : s.apiNodes.stream().filter(n -> n.url.equals(nodeUrl)).findFirst().orElseThrow(() -> ErrorContext.iaef("No API node %s", nodeUrl));
        // Only the first query key is used, decrypted because save_Check stores keys encrypted;
        // with no key the client gets a null key.
        String queryKey = d.auth.queryKeys.isEmpty() ? null : passwordEncryptionService.decryptIfEncrypted(d.auth.queryKeys.get(0).key);
        QueriesResult ret = new QueriesResult();
        ret.deploymentId = deploymentId;
        ret.endpointId = endpointId;
        try (NodeHTTPClient client = new NodeHTTPClient(node.url, queryKey)) {
            for (ApiEndpointQuery q : queries) {
                QueryResult r = new QueryResult();
                r.query = q;
                r.nodeUrl = node.url;
                try {
                    // Each query's q body is posted to /public/api/v1/<service>/<endpoint>/run,
                    // for example /public/api/v1/churn/predict/run. A NodeCallException is
                    // recorded for its query and the loop goes on, while other exceptions abort
                    // the whole run.
                    r.response = JsonParser.parseString(client.send("POST", "/public/api/v1/" + d.getDeployedServiceId() + "/" + endpointId + "/run", q.q));
                    r.status = 200;
                } catch (NodeHTTPClient.NodeCallException e) {
                    r.status = e.status;
                    r.error = e.getMessage();
                }
                ret.responses.add(r);
            }
        }
        return ret;
    }

    /** The OpenAPI document of the deployment's first version; null when its package has none. */
    public String getDeploymentOpenAPIDocContentOrNull_Check_NT(AuthCtx authCtx, String deploymentId) throws Exception {
        AbstractAPIServiceDeployment d;
        try (Transaction t = transactionService.beginRead()) {
            // Unlike runQueries_NT_Check, this requires read access to the deployment, not just a
            // query grant.
            d = getSettingsMandatoryUnsafe_Check(deploymentId, authCtx);
        }
        List<String> versions = d.getDeployedVersions();
        if (versions.isEmpty()) return null;
        // Only the first deployed version's archive is read. A missing archive, a null read or a
        // JSON null all answer null.
        File archive = PublishedAPIServicesService.getPackageFile(d.publishedServiceId, versions.get(0));
        JsonElement doc = archive.isFile() ? ZipUtils.readFileContentJSON(archive, "swagger.json", JsonElement.class) : null;
        return doc == null || doc.isJsonNull() ? null : JSON.json(doc);
    }

    public static class QueryableEndpoint {
        public String deploymentId;
        public String endpointId;
        public String publishedServiceId;
        public String infraId;
    }

    /**
     * Filters deployments by mayQuery inside one read transaction, then lists each deployment and
     * endpoint pair once across versions by reading the archives after the transaction closes.
     */
    public List<QueryableEndpoint> listEndpointsQueryableThroughDeployer_Check(AuthCtx authCtx) throws IOException {
        List<AbstractAPIServiceDeployment> deployments = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            for (AbstractAPIServiceDeployment d : listUnsafe()) {
                if (mayQuery(d, authCtx)) deployments.add(d);
            }
        }
        List<QueryableEndpoint> ret = new ArrayList<>();
        for (AbstractAPIServiceDeployment d : deployments) {
            for (String v : d.getDeployedVersions()) {
                for (APIServiceDeploymentHeavyStatus.EndpointSummary es : readEndpoints(d.publishedServiceId, v)) {
                    // The duplicate test scans the whole result so far, so a pair found in a later
                    // version is skipped.
                    if (ret.stream().noneMatch(q -> q.deploymentId.equals(d.id) && q.endpointId.equals(es.id))) {
                        QueryableEndpoint q = new QueryableEndpoint();
                        q.deploymentId = d.id;
                        q.endpointId = es.id;
                        q.publishedServiceId = d.publishedServiceId;
                        q.infraId = d.infraId;
                        ret.add(q);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Rebuilds the full list and picks the pair, so an existing endpoint the caller may not query
     * gets the same NotFoundException as a missing one.
     */
    public QueryableEndpoint getEndpointQueryableThroughDeployer_Check(AuthCtx authCtx, String deploymentId, String endpointId) throws IOException {
        return listEndpointsQueryableThroughDeployer_Check(authCtx).stream()
                .filter(q -> q.deploymentId.equals(deploymentId) && q.endpointId.equals(endpointId)).findFirst()
                .orElseThrow(() -> new NotFoundException("No endpoint " + endpointId + " of deployment " + deploymentId + " that you may query"));
    }
}
