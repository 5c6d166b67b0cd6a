/*
 * Serves project-scoped dataset actions: pushing a dataset definition to the Hive metastore or
 * pulling it back, computing metrics, running data quality checks, and testing storage settings
 * for filesystem-like, external SQL and Elasticsearch datasets. Every endpoint follows the same
 * order: inside a read transaction it authenticates the caller, checks a privilege and loads the
 * dataset. It then leaves the transaction before doing the slow work and writing JSON to the
 * response. The required privilege varies: dataset READ_DATA for the Hive push, project WRITE_CONF
 * for the Hive pull, metrics and checks, and READ_CONF for settings detection. The two metrics
 * endpoints differ only in how probes are chosen and share compute.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetTestHandler;
import com.daltetra.dip.datasets.fs.FSLikeDatasetTestHandler;
import com.daltetra.dip.datasets.sql.ExternalSQLDatasetTestHandler;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.hive.massimport.HiveImportabilityChecker;
import com.daltetra.dip.hive.massimport.MetastoreTableToDatasetResyncer;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.metrics.MetricUtils;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsEngineDesc;
import com.daltetra.dip.metrics.MetricsLaunchService;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetsTestController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsActionsController extends PublicAPIControllerBase {

    @Autowired private TransactionService transactionService;

    @Autowired
    private MetricsLaunchService metricsLaunchService;

    @Autowired
    private DataQualityRulesLaunchService dataQualityRulesLaunchService;

    /**
     * Supplies the Graphite server URL and metric prefix that are copied into each metrics
     * computation environment.
     */
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Used to block on asynchronous jobs until their final response, and to run the
     * filesystem-like detection future.
     */
    @Autowired
    private FutureService futureService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private DatasetAccessService datasetAccessService;


    /**
     * @api {post} /publicapi/projects/{projectKey}/datasets/{datasetName}/actions/synchronizeHiveMetastore Synchronize dataset to Hive Metastore
     * @apiDescription Call Hive to synchronize the definition of the target Hive table associated with the dataset
     * You must be dataset Reader to call this API
     * @apiName synchronizeMetastore
     * @apiGroup Dataset
     *
     * @apiSuccess {String} [logs] Logs from the Hive operation.
     */
    @AuditedCall({"msgType", "dataset-sync-to-hive", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/synchronizeHiveMetastore", method = RequestMethod.POST)
    public void synchronizeMetastore(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName
            ) throws Exception {
        Dataset dataset = null;
        AuthCtx authCtx;
        // Authentication, the privilege check and the dataset load run in one read transaction.
        // The Hive call below happens after that transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            // The resolved location feeds the dataset-level READ_DATA check, so a reader of the
            // dataset can call this endpoint without project configuration rights.
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        InfoMessage.InfoMessages messages;
        // The synchronizer is built for the caller's auth context. Try-with-resources closes it
        // after the single dataset is synchronized, even if that call throws.
        try (HiveMetastoreSynchronizer hms = HiveMetastoreSynchronizerFactory
                .getSynchronizer(authCtx)) {
            messages = hms.synchronizeOneDataset(dataset, false, false,
                    HiveMetastoreSynchronizer.SynchronizeOneDatasetPartitionReason.OTHER, null, true);
        }
        messages.summarize();
        writeJSON(resp, messages);
    }


    /**
     * @api {post} /publicapi/projects/{projectKey}/datasets/{datasetName}/actions/updateFromHive Synchronize dataset from Hive Metastore
     * @apiDescription Update the dataset definition from the target Hive table associated with the dataset
     * You must have write access to the project configuration to call this API
     * @apiName updateFromHive
     * @apiGroup Dataset
     */
    @AuditedCall({"msgType", "dataset-sync-from-hive", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/updateFromHive", method = RequestMethod.POST)
    public void updateFromHive(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName
            ) throws Exception {

        AuthCtx authCtx;
        Dataset dataset;
        String fullName;
        MetastoreTableToDatasetResyncer htd;
        // Phase one: authenticate, require project WRITE_CONF, load the dataset, and capture its
        // full name for the final message.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            fullName = dataset.getFullName();
            htd = new MetastoreTableToDatasetResyncer();
        }
        // Phase two reads the Hive table definition while no transaction is open, so a slow
        // metastore call holds no transaction. The resulting candidate is what phase three saves.
        HiveImportabilityChecker.HiveTableImportCandidate htic = htd.prepareResyncTable_NT(authCtx, dataset);
        // Phase three opens a write transaction and saves the candidate as the user bound to that
        // transaction. The commit records a message naming the dataset.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            htd.saveResyncTable(t.getUser(), dataset, htic);
            t.commit("Resynchronized dataset " + dataset.getFullName() + " from its Hive definition");
        }
        writeMessage(resp, "Updated dataset %s", fullName);
    }

    /**
     * @api {post} /publicapi/projects/{projectKey}/datasets/{datasetName}/actions/computeMetrics Compute dataset metrics
     * @apiName computeMetrics
     * @apiGroup Metrics
     *
     * @apiParam {String} partition The partition on which to compute the metrics. Optional.
     * @apiBody {ProbesSet} probes The probes to be computed. Optional.
     *     If not provided, the probes from the dataset configuration are computed.
     *
     * @apiSuccess {Object} [metrics] The newly computed metrics
     */
    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/computeMetrics", method = RequestMethod.POST)
    public void computeMetrics(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName,
            @RequestParam(defaultValue = "") String partition
            ) throws Exception {

        AuthCtx authCtx;
        Dataset dataset;
        ProbesSet probesToCompute;
        MetricsComputationService.MetricsComputationEnvironment environment;
        // The request body is read and parsed inside the read transaction, alongside the privilege
        // check and the dataset load.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            logger.info("Start to compute"); //TODO : print identifier ?

            // A missing or empty body falls back to the probes stored in the dataset's metrics
            // configuration. Any non-empty body must parse as a ProbesSet.
            String body = IOUtils.toString(req.getInputStream());
            if (body != null && body.length() > 0) {
                probesToCompute = JSON.parse(body, ProbesSet.class);
            } else {
                logger.info("Probes to compute not specified, using the ones from the dataset config");
                probesToCompute = dataset.getModel().getMetrics();
            }

            // The environment marks the run as not started from a build. It copies the Graphite
            // server URL and metric prefix from the general settings read at request time.
            environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

            logger.info("Will compute: " + JSON.log(probesToCompute));
        }
        // The computation runs only after the read transaction has closed.
        compute(resp, authCtx, dataset, partition, probesToCompute, environment);
    }

    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/computeMetricsFromIds", method = RequestMethod.POST)
    public void computeMetricsFromIds(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName,
            @RequestParam(defaultValue = "") String partition
            ) throws Exception {

        AuthCtx authCtx;
        Dataset dataset;
        ProbesSet probesToCompute;
        MetricsComputationService.MetricsComputationEnvironment environment;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);

            logger.info("Start to compute"); //TODO : print identifier ?

            // Unlike computeMetrics, this body lists metric ids rather than probes. The probes to
            // run are derived from the dataset's own configured probes for those ids.
            MetricUtils.CustomMetricsSet cms = getRequestBodyAs(req, MetricUtils.CustomMetricsSet.class);
            ProbesSet datasetProbes = dataset.getModel().getMetrics();
            probesToCompute = MetricUtils.probesSetFromMetricIds(datasetProbes, cms.metricIds);

            environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;

            logger.info("Will compute: " + JSON.log(probesToCompute));
        }
        compute(resp, authCtx, dataset, partition, probesToCompute, environment);
    }

    /**
     * Shared by both metrics endpoints. It turns the partition id into a Partition using the
     * dataset's partitioning schema, then launches the computation with an engine context for the
     * caller. It blocks until the job ends and writes the whole final FutureResponse as JSON.
     */
    private void compute(HttpServletResponse resp, AuthCtx authCtx, Dataset dataset, String partition,
            ProbesSet probesToCompute, MetricsComputationService.MetricsComputationEnvironment environment)
            throws Exception {
        // The partition query parameter defaults to an empty string when absent, and
        // makePartitionFromId receives that value unchanged.
        Partition p = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);
        FutureResponse<?> fr = metricsLaunchService.launchComputeMetrics(authCtx, dataset, p, probesToCompute, new MetricsEngineDesc.MetricsEngineContext(authCtx), environment);
        fr = futureService.waitForFinalResponse(fr);
        writeJSON(resp, fr);
    }

    /**
     * @api {post} /publicapi/projects/{projectKey}/datasets/{datasetName}/actions/runChecks Run data quality checks
     * @apiName runChecks
     * @apiGroup Data quality
     *
     * @apiBody {DataQualityRuleSet} ruleSet If provided, the rules that will be run. Otherwise, this is the dataset's rule set.
     * @apiParam {String} partition The partition on which to run the rules, if applicable
     *
     * @apiSuccess {DataQualityRulesComputationReport} [result] The result of the rule set computation
     */
    @AuditedCall({"msgType", "dataset-compute-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/runChecks", method = RequestMethod.POST)
    public void runChecks(HttpServletRequest req, HttpServletResponse resp,
                                     @PathVariable String projectKey,
                                     @PathVariable String datasetName,
                                     @RequestParam(defaultValue = "") String partition
    ) throws Exception {

        AuthCtx authCtx;
        Dataset dataset;
        DataQualityRuleSet ruleSet;
        // Rule-set selection happens inside the read transaction, next to the privilege check and
        // the dataset load.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            String body = IOUtils.toString(req.getInputStream());
            // A supplied rule set first gets rule ids filled in from legacy check ids, then has
            // each rule's display name recomputed. The dataset's own rule set is used as stored.
            if (body != null && !body.isEmpty()) {
                ruleSet = JSON.parse(body, DataQualityRuleSet.class);
                ruleSet.ensureRulesIdsUsingCheckLegacyIds(true);
                ruleSet.checks.forEach(DataQualityRule::updateDisplayName);
            } else {
                logger.info("Rule set not specified, using the dataset's own rule set");
                ruleSet = dataset.getModel().getDataQualityRuleSet();
            }
            MetricsComputationService.MetricsComputationEnvironment environment = new MetricsComputationService.MetricsComputationEnvironment();
            environment.startedFromBuild = false;
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.read();
            environment.graphiteServerUrl = generalSettings.graphiteServerUrl;
            environment.graphiteMetricPrefix = generalSettings.graphiteMetricPrefix;
        }
        // Rules run on a single partition, identified by the id of the Partition built from the
        // query parameter. This happens after the read transaction has closed, and the call blocks
        // until the final report is available.
        Partition p = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);
        FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> fr = dataQualityRulesLaunchService.
            computeRulesOnSinglePartition(authCtx, dataset, ruleSet.checks, p.id(),
                    new DataQualityRulesLaunchService.RunOptions(new DataQualityRunOrigin.PublicAPI(), true, false, true, true, true, false));
        fr = futureService.waitForFinalResponse(fr);
        writeJSON(resp, fr);
    }

    /**
     * Body of the filesystem-like detection request. restrictToFormat is only applied when it is
     * not blank.
     */
    static class FSLikeTestSettings {
        boolean detectPossibleFormats;
        String restrictToFormat;
        boolean inferStorageTypes;
    }

    @AuditedCall({"msgType", "dataset-detect-settings", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/testAndDetectSettings/fsLike", method = RequestMethod.POST)
    public void detectFSLikeSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName) throws Exception {

        // The body is parsed before the transaction opens. The future thread is built inside the
        // transaction with the caller's auth context and the loaded dataset.
        FSLikeTestSettings settings = getRequestBodyAs(req, FSLikeTestSettings.class);
        DatasetsTestController.TestAndDetectFormatFutureThread ft = null;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // A null or blank restrictToFormat turns the restrict flag off, so format detection is
            // not limited to one format.
            ft = new DatasetsTestController.TestAndDetectFormatFutureThread(authCtx, dataset, settings.detectPossibleFormats,
                    StringUtils.isNotBlank(settings.restrictToFormat), settings.restrictToFormat, settings.inferStorageTypes);
        }

        // The TypeToken carries the full generic result type, which a plain class literal cannot
        // express, so the future's response is read as an FSLike test result.
        writeJSON(resp, futureService.runFuture(ft, 0L,
                new TypeToken<FutureResponse<FSLikeDatasetTestHandler.FSLikeDatasetTestResult>>() {}));
    }

    @AuditedCall({"msgType", "dataset-detect-settings", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/testAndDetectSettings/externalSQL", method = RequestMethod.POST)
    public void detectExternalSQLSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {

        AuthCtx authCtx;
        ExternalSQLDatasetTestHandler testHandler;
        // The test handler is created for the caller and dataset inside the read transaction, then
        // used after the transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // buildTestHandlerAs is asked for an ExternalSQLDatasetTestHandler, and the result is
            // cast to that type.
            testHandler = (ExternalSQLDatasetTestHandler) DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, ExternalSQLDatasetTestHandler.class);
        }
        // The handler is closed in finally, so it is released whether the test or the writing of
        // the result throws.
        try {
            writeJSON(resp, testHandler.test(false, true, authCtx));
        } finally {
            testHandler.close();
        }
    }

    @AuditedCall({"msgType", "dataset-detect-settings", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/actions/testAndDetectSettings/elasticsearch", method = RequestMethod.POST)
    public void detectElasticSearchSettings(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {

        // Both flags are fixed to false for this endpoint, so callers cannot change them.
        boolean connectionOnly = false;
        boolean forConsistencyCheck = false;
        Dataset dataset;
        ElasticSearchDatasetTestHandler testHandler;
        // Same pattern as the SQL endpoint: authentication, the READ_CONF check and handler
        // creation happen in the read transaction, and the test runs after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            testHandler = (ElasticSearchDatasetTestHandler) DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, ElasticSearchDatasetTestHandler.class);
        }

        // The project key and the dataset loaded above are passed to the test. The handler is
        // closed even if the test or the write fails.
        try {
            writeJSON(resp, testHandler.test(projectKey, dataset, connectionOnly, forConsistencyCheck));
        } finally {
            testHandler.close();
        }
    }

    /**
     * Shared logger for every endpoint in this controller.
     */
    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
