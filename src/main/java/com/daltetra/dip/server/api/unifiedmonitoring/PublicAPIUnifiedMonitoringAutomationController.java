/*
 * Serves read-only JSON endpoints scoped to one project for automation monitoring: the project's
 * model statuses, one model's status, the latest scenario runs and a data-quality summary. Every
 * handler first opens a read transaction, resolves the caller's AuthCtx from the request and
 * checks the READ_CONF project privilege. Only after that transaction closes does it call the
 * computation or summary service. The data-quality handler also loads the project's datasets,
 * project record and owner inside the transaction. It then reduces the service's per-dataset
 * results to counts per last check outcome and a total of enabled rules.
 */
package com.daltetra.dip.server.api.unifiedmonitoring;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.dataquality.DataQualitySummaryService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.ModelStatus;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringAutomationComputationService;
import com.daltetra.dip.unifiedmonitoring.project.ProjectDataQualityDTO;
import com.daltetra.dip.unifiedmonitoring.project.ProjectModelStatus;
import com.daltetra.dip.unifiedmonitoring.project.ProjectScenarioRunsDTO;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/unified-monitoring-automation")
public class PublicAPIUnifiedMonitoringAutomationController extends PublicAPIControllerBase {

    @Autowired TransactionService transactionService;

    @Autowired ProjectsService projectsService;

    @Autowired UnifiedMonitoringAutomationComputationService unifiedMonitoringAutomationComputationService;

    @Autowired MetaAuthService authService;

    @Autowired PermissionsService permissionsService;

    @Autowired DatasetsDAO datasetsDAO;

    @Autowired UsersService usersService;

    @Autowired DataQualitySummaryService dataQualitySummaryService;

    @AuditedCall(value = {"msgType", "unified-monitoring-automation-model-status-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/models-status", method = RequestMethod.GET)
    public @ResponseBody ProjectModelStatus getProjectModelStatus(HttpServletRequest req,
                                                                  @PathVariable String projectKey) throws Exception {

        // The transaction covers only authentication and the permission check; the status
        // computation below runs after this block has completed, outside the transaction.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The service receives only the project key and no AuthCtx, so access to this data rests
        // on the check made above.
        return unifiedMonitoringAutomationComputationService.getProjectModelStatus(projectKey);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-automation-model-status-get", "projectKey", "${projectKey}", "modelId", "${modelId}"})
    @RequestMapping(value = "/model-status/{modelId}", method = RequestMethod.GET)
    public @ResponseBody ModelStatus getModelStatus(HttpServletRequest req,
                                                    @PathVariable String projectKey, @PathVariable String modelId, @RequestParam(required = false) List<String> mesToFilterOn) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The path value is parsed into a FullModelId here. mesToFilterOn is not required, so it
        // is null rather than an empty list when the query parameter is omitted.
        return unifiedMonitoringAutomationComputationService.getOrComputeModelStatus(projectKey, FullModelId.parse(modelId), mesToFilterOn);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-automation-latest-scenario-run-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/latest-scenario-run", method = RequestMethod.GET)
    public @ResponseBody ProjectScenarioRunsDTO getLatestScenarioRun(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // As in the other handlers, nothing about the caller reaches the service once the
        // permission check has passed.
        return unifiedMonitoringAutomationComputationService.getScenariosRun(projectKey);
    }

    @AuditedCall(value = {"msgType", "unified-monitoring-automation-data-quality-status-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/data-quality-status", method = RequestMethod.GET)
    public @ResponseBody ProjectDataQualityDTO getDataQualityStatus(HttpServletRequest req, @PathVariable String projectKey) throws Exception {

        // Declared before the try so that the values loaded under the transaction are still usable
        // after it closes, when the summary is computed.
        List<SerializedDataset> sds;
        SerializedProject prj;
        PublicUser owner;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getTicketOrKey(req);
            // Uses PermissionsService.checkProjectPrivileges with READ_CONF, whereas the other
            // handlers go through ProjectsService.checkPerm.
            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            sds = datasetsDAO.listUnsafe(projectKey);
            prj = projectsService.getMandatoryUnsafe(projectKey);
            // When the project or its owner is null, an empty PublicUser is used instead of a user
            // lookup.
            if (prj != null && prj.owner != null) {
                owner= usersService.getPublicUser(prj.owner);
            } else {
                owner = new PublicUser();
            }
        }

        // Computed after the transaction has closed, from the datasets, project and owner captured
        // above.
        DataQualitySummaryService.UIProjectDataQuality prjDataQuality = dataQualitySummaryService.getProjectStatus_NT(prj, sds, owner, projectKey);
        // Only monitored datasets are kept, so unmonitored ones are left out of both the outcome
        // counts and the rule total.
        List<DataQualitySummaryService.UIDProjectDatasetDataQuality> lastOutcomes = prjDataQuality.items.stream().filter(x -> x.monitored).collect(Collectors.toList());
        // Each count compares the last outcome against one enum value, so a null or any other
        // outcome is counted in none of the four. For example, monitored outcomes OK, ERROR, OK
        // give okCount 2, errorCount 1, and emptyCount and warningCount 0.
        long emptyCount = lastOutcomes.stream().filter(x -> x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.EMPTY).count();
        long errorCount = lastOutcomes.stream().filter(x -> x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.ERROR).count();
        long warningCount = lastOutcomes.stream().filter(x -> x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.WARNING).count();
        long okCount = lastOutcomes.stream().filter(x -> x.datasetQuality.lastOutcome == AbstractCheckContext.CheckOutcome.OK).count();
        // Sums numberEnabledRules over the monitored datasets, starting from 0. With no monitored
        // datasets the total is 0, and datasets with 2 and 3 enabled rules give 5.
        int  activeRules = lastOutcomes.stream().map(x -> x.numberEnabledRules).reduce(0, Integer::sum);

        // hasDataset and lastRunRuleDate are copied straight from the project summary; the other
        // values are the aggregates computed above.
        return new ProjectDataQualityDTO(prjDataQuality.hasDataset, prjDataQuality.lastRunRuleDate,
                activeRules, emptyCount, errorCount, warningCount, okCount);
    }
}
