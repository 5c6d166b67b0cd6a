/*
 * Exposes a dataset's metrics and data quality rules through the public API: reading last and
 * historical metric values, managing the rule set (list, create, update, delete), launching rule
 * computation and reporting stored rule outcomes. Each endpoint follows the same pattern. It
 * resolves the caller's auth context, checks a dataset or project privilege, and loads the dataset
 * inside a short transaction. Reads, computation launches and history deletion run after that
 * transaction closes. Rule edits instead load, modify, save and commit all within one write
 * transaction opened as the caller. Partition arguments for data quality calls are validated
 * against whether the dataset is partitioned, with "NP", blank or null meaning "not partitioned".
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.dataquality.UIRuleHistory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.server.services.dataquality.DataQualityService;
import com.daltetra.dip.server.services.dataquality.DataQualitySummaryService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets/{datasetName}")
public class PublicAPIDatasetMetricsController extends PublicAPIControllerBase {
    /**
     * Opens the read transactions that wrap permission checks and dataset loads, and the write
     * transactions that wrap rule edits.
     */
    @Autowired
    private TransactionService transactionService;
    /**
     * Turns the incoming request into the AuthCtx used for every privilege check and for write
     * transactions.
     */
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private MetricsService metricsService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private DatasetSaveService datasetSaveService;
    /**
     * Starts asynchronous rule computation for the compute-rules endpoint.
     */
    @Autowired
    private DataQualityRulesLaunchService launchService;
    /**
     * Only used to derive the cutoff from the latest rule computation time in
     * getDatasetStatusByPartition.
     */
    @Autowired
    private DataQualitySummaryService dataQualitySummaryService;
    /**
     * Performs partition history deletion for deleteRulesHistory.
     */
    @Autowired
    private DataQualityService dataQualityService;

    /**
     * Source of the stored outcomes, per-partition statuses and check history returned by the data
     * quality read endpoints.
     */
    @Autowired
    private ReadOnlyJobsInternalDB readOnlyJobsInternalDB;


    /**
     * Returns the computed metrics for one partition, or for the whole dataset when the partition
     * is blank. This needs READ_METADATA on the dataset itself, whereas the data quality endpoints
     * check project-level privileges.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/metrics/last/{partition:.+}",method = RequestMethod.GET)
    public void getLastValuesOnDataset (
            final HttpServletRequest req,
            final HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName,
            @PathVariable String partition) throws Exception {
        Dataset dataset;
        // The transaction only spans the auth lookup, the privilege check and the dataset load.
        // The metric listing below runs after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_METADATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        MetricsService.ComputedMetrics ret;
        // The path pattern requires at least one character, so this branch is taken only for
        // whitespace-only values, which isBlank also treats as blank.
        if (StringUtils.isBlank(partition)) {
            // The displayed-state argument is null whenever the dataset model carries no metrics
            // settings. Both branches pass it the same way.
            ret = metricsService.listComputedMetrics_NT(dataset, MetricTargetType.DATASET,
                    dataset.getModel().getMetrics() != null ? dataset.getModel().getMetrics().displayedState : null,
                    true);
        } else {
            // The raw partition id is turned into a Partition against the dataset's partitioning
            // schema before querying.
            Partition p = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);
            ret = metricsService.listComputedMetrics_NT(dataset, MetricTargetType.DATASET, p,
                    dataset.getModel().getMetrics() != null ? dataset.getModel().getMetrics().displayedState : null,
                    true);
        }

        writeJSON(resp, ret);
    }

    /**
     * Returns the data series of one metric for a partition, resolving the metric from a lookup
     * string against the dataset's last known metrics.
     */
    @AuditedCall({"msgType", "dataset-read-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value="/metrics/history/{partition:.+}",method = RequestMethod.GET)
    public void getHistoryValuesOnDataset (final HttpServletRequest req,
                                           final HttpServletResponse resp,
                                           @PathVariable String projectKey,
                                           @PathVariable String datasetName,
                                           @PathVariable String partition,
                                           @RequestParam String metricLookup) throws Exception {
        final DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);

        Dataset dataset;

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_METADATA);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }

        // Unlike getLastValuesOnDataset, there is no blank-partition branch: the id always goes
        // through makePartitionFromId.
        Partition p = MetricsComputationService.makePartitionFromId(dataset.getPartitioningSchema(), partition);
        Map<String, Metric> lastMetrics = metricsService.getLastKnownMetrics_NT(dataset,MetricTargetType.DATASET);
        // The lookup string is matched against the map of last known metrics. A metric that has
        // never been computed on the dataset therefore cannot be found here.
        Metric lookedUpMetric = MetricsService.lookupMetric(metricLookup, lastMetrics);
        if (lookedUpMetric == null) {
            // An unknown lookup is reported as not found, with the dataset's full name in the
            // message.
            throw new NotFoundException("Metric: '" + metricLookup + "' does not exist on dataset " + loc.getFullName() + ".");
        }
        // The data is fetched by the resolved metric's id, not by the lookup string the caller
        // supplied.
        writeJSON(resp, metricsService.getMetricData_NT(dataset, MetricTargetType.DATASET, p, lookedUpMetric.getId(), true));
    }

    /**
     * Returns the dataset's rule set as stored in its serialized definition, requiring project
     * READ_CONF.
     */
    @AuditedCall({"msgType", "dataset-data-quality-rules", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/rules", method = RequestMethod.GET)
    @ResponseBody
    public DataQualityRuleSet getDatasetRules (final HttpServletRequest req, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
        SerializedDataset sd;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sd = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        return sd.getDataQualityRuleSet();
    }

    /**
     * Appends a rule from the request body to the dataset's rule set, saves the dataset and
     * returns the rule with its final id.
     */
    @AuditedCall({"msgType", "dataset-data-quality-rule-create", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/rules", method = RequestMethod.POST)
    @ResponseBody
    public DataQualityRule createRule (final HttpServletRequest req,
                                       @PathVariable String projectKey,
                                       @PathVariable String datasetName) throws Exception {
        // The body is parsed before any auth or privilege check, so a malformed body fails before
        // permissions are looked at.
        DataQualityRule newRule = getRequestBodyAs(req, DataQualityRule.class);
        // The auth context is resolved outside the transaction because the write transaction
        // itself is opened as this user.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            List<DataQualityRule> rules = sd.getDataQualityRuleSet().getRules();
            // A blank id gets a generated one. A supplied id must not collide with an existing
            // rule, otherwise the request fails and nothing is saved.
            if (StringUtils.isBlank(newRule.getId())) {
                newRule.initializeId();
            } else {
                if (rules.stream().anyMatch(r -> r.getId().equals(newRule.getId()))) {
                    throw new IllegalArgumentException("A rule with the provided id already exists for this dataset");
                }
            }
            // Mutates the rule list held by the loaded dataset in place, so the save below writes
            // it out with the new rule last.
            sd.getDataQualityRuleSet().getRules().add(newRule);
            DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
            datasetSaveService.save(loc, sd, authCtx);
            // The commit is reached only if the save did not throw. Any earlier exception leaves
            // the try block without committing.
            t.commit("Created rule on " + projectKey + " for dataset " +  datasetName);
        }

        // newRule now carries either the caller's id or the one from initializeId.
        return newRule;
    }

    /**
     * Rejects a partition argument that does not fit the dataset. Null, "NP" and "" all count as
     * "no partition". For example, "NP" on a partitioned dataset throws, and "p1" on a
     * non-partitioned dataset throws, while "p1" on a partitioned one and "NP" on a
     * non-partitioned one pass. A whitespace-only string is treated as a specific partition, which
     * is why callers first map blank values to "NP".
     */
    public void checkPartitionParameterOnDataset(SerializedDataset sd, @Nullable String partition) {
        boolean isPartitionForNonPartitionedDataset = partition == null || partition.equals("NP") || partition.equals("");
        if(sd.isPartitioned() && isPartitionForNonPartitionedDataset) {
            throw new IllegalArgumentException("Dataset is partitioned. You need to set a specific partition");
        }

        if(!sd.isPartitioned() && !isPartitionForNonPartitionedDataset) {
            throw new IllegalArgumentException("You cannot fetch a specific partition value for a non-partitioned dataset");
        }
    }

    /**
     * Applies the single-partition check to each entry and stops at the first mismatch. An empty
     * list passes without any check.
     */
    public void checkPartitionParameterOnDataset(SerializedDataset sd, List<String> partitions) {
        for(String partition : partitions) {
            checkPartitionParameterOnDataset(sd, partition);
        }
    }

    /**
     * Launches computation of the dataset's rules, or of a single rule, on one partition and
     * returns a future for the computation report. It requires WRITE_CONF, not READ_CONF.
     */
    @AuditedCall({"msgType", "dataset-data-quality-compute-rules", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/actions/compute-rules", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> computeRulesForPartition (final HttpServletRequest req,
                                                                                                            @PathVariable String projectKey,
                                                                                                            @PathVariable String datasetName,
                                                                                                            @RequestParam(defaultValue = "NP") String partition,
                                                                                                            @RequestParam(required=false) String ruleId) throws Exception {

        AuthCtx authCtx;
        SerializedDataset dataset;
        // authCtx is kept beyond the transaction because the launch service receives it.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }
        // Blank or whitespace-only partitions are normalized to "NP" before validation, matching
        // the request default.
        partition = StringUtils.isBlank(partition) ? "NP" : partition;
        checkPartitionParameterOnDataset(dataset, partition);
        DataQualityRulesLaunchService.RunOptions options = DataQualityRulesLaunchService.RunOptions.fromPublicAPI();

        List<DataQualityRule> rules;

        // Without ruleId, every rule runs. With one, the list is filtered by exact id, so an
        // unknown id yields an empty list that is still handed to the launch service.
        if (ruleId == null) {
            rules = dataset.getDataQualityRuleSet().getRules();
        } else {
            rules = dataset.getDataQualityRuleSet().getRules().stream()
                .filter(r -> r.getId().equals(ruleId))
                .collect(Collectors.toList());
        }

        // The serialized dataset is converted to a Dataset, because the launch service takes that
        // type.
        return launchService.computeRulesOnSinglePartition(authCtx, Dataset.fromSerialized(dataset), rules, partition, options);
    }

    /**
     * Maps each requested partition name to the outcome of its most recent data quality run. It is
     * POST despite only reading.
     */
    @AuditedCall({"msgType", "dataset-data-quality-get-partitions-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/get-partitions-status", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, AbstractCheckContext.CheckOutcome> getPartitionsStatus (final HttpServletRequest req,
                                                                               @PathVariable String projectKey,
                                                                               @PathVariable String datasetName,
                                                                               @RequestParam(defaultValue = "NP") List<String> partitions) throws Exception {

        SerializedDataset sd;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sd = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // Each listed partition must fit the dataset. When the parameter is absent the list
        // defaults to ["NP"], which only a non-partitioned dataset accepts.
        checkPartitionParameterOnDataset(sd, partitions);

        // Partitions are looked up by dataset id, not name. The result map holds only what the
        // store returns, so partitions without stored results are absent from the response.
        Map<String, ReadOnlyJobsInternalDB.DataQualityPartitionPoint> partitionNameToPartitionPoint = readOnlyJobsInternalDB.getLastDataQualityPartitionStatusesForList(projectKey, sd.getId(), partitions);
        // Only the outcome of each partition's last point is kept, keyed by partition name.
        return partitionNameToPartitionPoint.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().last.getOutcome()));
    }

    /**
     * Returns the outcome of the latest data quality result recorded for the dataset as a whole.
     */
    @AuditedCall({"msgType", "dataset-data-quality-status", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/status", method = RequestMethod.GET)
    @ResponseBody
    public AbstractCheckContext.CheckOutcome getDatasetStatus (final HttpServletRequest req,
                                                               @PathVariable String projectKey,
                                                               @PathVariable String datasetName) throws Exception {
        SerializedDataset sd;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sd = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        ReadOnlyJobsInternalDB.DataQualityLastObjectPoint lastObjectPoint = readOnlyJobsInternalDB.getLastDataQualityObjectStatus(projectKey, sd.getId());
        // No recorded result for the dataset is reported as not found rather than as an empty
        // outcome.
        if(lastObjectPoint == null) {
            throw new NotFoundException("There is no result for this dataset");
        }

        return lastObjectPoint.last.getOutcome();
    }

    /**
     * Returns partition name to outcome name for partitions computed after a cutoff derived from
     * the most recent computation, or for every partition when includeAllPartitions is true.
     */
    @AuditedCall({"msgType", "dataset-data-quality-status-by-partition", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/status-by-partition", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, String> getDatasetStatusByPartition (final HttpServletRequest req,
                                                            @PathVariable String projectKey,
                                                            @PathVariable String datasetName,
                                                            @RequestParam(defaultValue = "false") boolean includeAllPartitions) throws SQLException, DKUSecurityException, IOException {

        SerializedDataset sd;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sd = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        Map<String, ReadOnlyJobsInternalDB.DataQualityPartitionPoint> points = readOnlyJobsInternalDB.getLastDataQualityPartitionStatusesForObject(projectKey, sd.getId());

        Map<String, String> result = new HashMap<>();

        // The latest compute time starts at zero, so with no stored partitions computeDay receives
        // 0 and the result map stays empty.
        long lastComputation = 0L;

        // Find the most recent rule computation time across all partitions
        for(ReadOnlyJobsInternalDB.DataQualityPartitionPoint point : points.values()) {
            // Example: partitions last computed at 100 and 250 leave lastComputation at 250.
            if(point.lastRunRuleComputeTime > lastComputation) {
                lastComputation = point.lastRunRuleComputeTime;
            }
        }


        // The cutoff is whatever computeDay returns for the latest computation time. Partitions
        // are kept only if their own last compute time is strictly greater than it.
        long computeDay = dataQualitySummaryService.computeDay(lastComputation);

        for(Map.Entry<String, ReadOnlyJobsInternalDB.DataQualityPartitionPoint> point : points.entrySet()) {
            if(includeAllPartitions || point.getValue().lastRunRuleComputeTime > computeDay) {
                // Outcomes are returned as enum names, so this endpoint yields strings where
                // getPartitionsStatus returns CheckOutcome values.
                result.put(point.getKey(), point.getValue().last.getOutcome().name());
            }
        }

        return result;
    }

    /**
     * Response row for one rule result, built either from a rule plus its stored check point or
     * from a rule history point. Its public final fields make up the entries of the list
     * endpoints' response bodies.
     */
    public static class DatQualityRuleResultAPI {
        public final String name;
        public final String id;
        public final String outcome;
        public final String message;
        public final DataQualityRunOrigin runOrigin;
        public final long computeDate;
        public final String partition;

        /**
         * The display name comes from the current rule definition. The id, outcome, message,
         * origin, time and partition all come from the stored check result.
         */
        public DatQualityRuleResultAPI(DataQualityRule r, ReadOnlyJobsInternalDB.CheckDataPoint res) {
            this.id = res.check.getId();
            this.outcome = res.outcome.name();
            this.message = res.message;
            this.runOrigin = res.runOrigin;
            this.computeDate = res.time;
            this.partition = res.partition;
            this.name = r.getDisplayName();
        }

        /**
         * All fields, including the display name, come from the history point, so this works for
         * rules no longer in the dataset's rule set.
         */
        public DatQualityRuleResultAPI(UIRuleHistory.RuleHistoryPoint p) {
            this.id = p.id;
            this.outcome = p.outcome.name();
            this.message = p.message;
            this.runOrigin = p.runOrigin;
            this.computeDate = p.computationTime;
            this.partition = p.partition;
            this.name = p.displayName;
        }
    }

    /**
     * Returns the latest result of each current rule on one partition, optionally narrowed to a
     * single rule id by the store query.
     */
    @AuditedCall({"msgType", "dataset-data-quality-last-rules-results-for-partition", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/last-rules-result", method = RequestMethod.GET)
    @ResponseBody
    public List<DatQualityRuleResultAPI> getLastRulesResultForPartition (final HttpServletRequest req,
                                                                         @PathVariable String projectKey,
                                                                         @PathVariable String datasetName,
                                                                         @RequestParam(defaultValue = "NP") String partition,
                                                                         @RequestParam(required=false) String ruleId) throws Exception {

        SerializedDataset sd;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sd = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // Same normalization as computeRulesForPartition: blank becomes "NP" before the partition
        // is validated.
        partition = StringUtils.isBlank(partition) ? "NP" : partition;
        checkPartitionParameterOnDataset(sd, partition);

        // The map is keyed by rule id. With ruleId null, the store is asked without that
        // narrowing.
        Map<String, ReadOnlyJobsInternalDB.CheckDataPoint> ruleIdsToCheckResult = readOnlyJobsInternalDB.getLastChecksResultForPartition(projectKey, sd.getId(), partition, ruleId);

        List<DatQualityRuleResultAPI> result = new ArrayList<>();

        // The output follows the order of the current rule set, and rules without a stored result
        // are skipped. Stored results for rules that are no longer defined are dropped, since only
        // current rule ids are looked up.
        for(DataQualityRule r : sd.getDataQualityRuleSet().getRules()) {
            if(ruleIdsToCheckResult.containsKey(r.getId())) {
                result.add(new DatQualityRuleResultAPI(r, ruleIdsToCheckResult.get(r.getId())));
            }
        }

        return result;
    }

    /**
     * Returns a page of rule history points, filtered by time range and optionally by rule ids,
     * converted to the API row type.
     */
    @AuditedCall({"msgType", "dataset-data-quality-rules-history", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/data-quality/rules-history", method = RequestMethod.GET)
    @ResponseBody
    public List<DatQualityRuleResultAPI> getRulesHistory (final HttpServletRequest req,
                                                                         @PathVariable String projectKey,
                                                                         @PathVariable String datasetName,
                                                                         @RequestParam (required = false, defaultValue = "-1") long minTimestamp,
                                                                         @RequestParam (required = false, defaultValue = "-1") long maxTimestamp,
                                                                         @RequestParam (required = false, defaultValue = "10000") int resultsPerPage,
                                                                         @RequestParam (required = false, defaultValue = "0") int page,
                                                                         @RequestParam (required=false) List<String> ruleIds) throws Exception {


        SerializedDataset sd;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx =  authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sd = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // The page, page size and timestamps pass through unchanged, including the -1 defaults for
        // unset timestamps. With no parameters, the first page of 10000 results is requested.
        UIRuleHistory.PageFilters filters =
            new UIRuleHistory.PageFilters(page, resultsPerPage, minTimestamp, maxTimestamp);


        // The rule filter is only overwritten when ruleIds were given. Otherwise PageFilters keeps
        // whatever default it constructs with.
        if(ruleIds != null) {
            filters.rules = ruleIds;
        }

        List<UIRuleHistory.RuleHistoryPoint> points = readOnlyJobsInternalDB.getChecksWithFilter(projectKey, sd.getId(), filters);
        // Each history point maps through the constructor that needs no current rule definition.
        return points.stream()
            .map(DatQualityRuleResultAPI::new)
            .collect(Collectors.toList());
    }

    /**
     * Deletes the stored data quality history of one partition, requiring WRITE_CONF. The deletion
     * runs after the read transaction has closed.
     */
    @AuditedCall({"msgType", "dataset-data-quality-delete-rules-history", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "partitionId", "${partitionId}"})
    @RequestMapping(value = "/data-quality/history/{partitionId}", method = RequestMethod.DELETE)
    public void deleteRulesHistory (final HttpServletRequest req,
                                    @PathVariable String projectKey,
                                    @PathVariable String datasetName,
                                    @PathVariable String partitionId) throws Exception {

        SerializedDataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);
        }

        // partitionId is passed to the service as given from the path.
        dataQualityService.deletePartitionHistory(dataset, partitionId);
    }

    /**
     * Replaces the stored rule whose id is in the path with the rule from the request body,
     * keeping its position in the list.
     */
    @AuditedCall({"msgType", "dataset-data-quality-update-rule", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "ruleId", "${ruleId}"})
    @RequestMapping(value = "/data-quality/rules/{ruleId}", method = RequestMethod.PUT)
    public void saveRule (final HttpServletRequest req,
                          @PathVariable String projectKey,
                          @PathVariable String datasetName,
                          @PathVariable String ruleId) throws Exception {
        DataQualityRule rule = getRequestBodyAs(req, DataQualityRule.class);
        // A body id, if present, must equal the path id. A blank body id is accepted and then
        // overwritten by withId below, so the saved rule always carries the path id.
        if (!StringUtils.isBlank(rule.getId())) {
            if (!rule.getId().equals(ruleId)) {
                throw new IllegalArgumentException("The rule provided does not match the rule id specified");
            }
        }
        rule.withId(ruleId);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            List<DataQualityRule> rules = sd.getDataQualityRuleSet().getRules();

            // A missing id fails with not found before anything is modified or saved.
            if(rules.stream().noneMatch(r -> r.getId().equals(ruleId))) {
                throw new NotFoundException("The rule id provided does not match any rule in the dataset");
            }

            // Builds a new list in which only the matching rule is swapped. withRules then
            // installs that list on the rule set, so other rules keep their order.
            sd.getDataQualityRuleSet().withRules(
                    rules.stream()
                        .map(r -> {
                            if(rule.getId().equals(r.getId())) {
                                return rule;
                            }
                            return r;
                        })
                        .collect(Collectors.toList())
            );
            DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
            datasetSaveService.save(loc, sd, authCtx);
            // The commit message uses rule.getId(), which equals ruleId after withId.
            t.commit("Updated rule " + rule.getId() + " for dataset " +  datasetName);
        }

    }

    /**
     * Removes every rule whose id equals the path id, then saves and commits within one write
     * transaction opened as the caller.
     */
    @AuditedCall({"msgType", "dataset-data-quality-delete-rule", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "ruleId", "${ruleId}"})
    @RequestMapping(value = "/data-quality/rules/{ruleId}", method = RequestMethod.DELETE)
    public void deleteRule (final HttpServletRequest req,
                            @PathVariable String projectKey,
                            @PathVariable String datasetName,
                            @PathVariable String ruleId) throws Exception {

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedDataset sd = datasetsDAO.getMandatory(projectKey, datasetName);
            List<DataQualityRule> rules = sd.getDataQualityRuleSet().getRules();
            // If no rule has this id, the filtered list has the same contents, and the dataset is
            // still saved and the transaction committed.
            sd.getDataQualityRuleSet().withRules(
                    rules.stream()
                            .filter(r -> !r.getId().equals(ruleId))
                            .collect(Collectors.toList())
            );
            DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
            datasetSaveService.save(loc, sd, authCtx);
            t.commit("Deleted rule " + ruleId + " for dataset " +  datasetName);
        }
    }


    /**
     * Static logger shared by all instances of this controller, under the
     * "dku.datasets.metrics.api" category.
     */
    static DKULogger logger = DKULogger.getLogger("dku.datasets.metrics.api");
}
