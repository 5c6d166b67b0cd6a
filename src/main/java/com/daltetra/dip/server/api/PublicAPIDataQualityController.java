/*
 * Returns the latest data quality status for each project whose configuration the caller can read,
 * as a map from project key to counts. The accessible projects are listed under a read
 * transaction, and their keys go in one batch to the jobs database lookup. Each point it returns
 * is then copied into the flat DataQualityProjectAPI shape.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadOnlyJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Public API for data quality
 */
@Controller
@RequestMapping(path = "/publicapi/data-quality")
public class PublicAPIDataQualityController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ReadOnlyJobsInternalDB readOnlyJobsInternalDB;

    /**
     * Response shape per project: the last rule computation time plus the ok, warning, error and
     * empty counts of the most recent status.
     */
    public static class DataQualityProjectAPI {
        long ruleLastRunDate;
        int okCount;
        int warningCount;
        int errorCount;
        int emptyCount;

        /**
         * Reads the counts from point.last, so both point and point.last must be non-null or
         * construction throws NullPointerException.
         */
        public DataQualityProjectAPI(ReadOnlyJobsInternalDB.DataQualityProjectPoint point) {
            this.ruleLastRunDate = point.lastRunRuleComputeTime;
            this.okCount = point.last.okCount;
            this.warningCount = point.last.warningCount;
            this.errorCount = point.last.errorCount;
            this.emptyCount = point.last.emptyCount;
        }
    }

    @AuditedCall({"msgType", "instance-data-quality"})
    @RequestMapping(value = "/status", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, DataQualityProjectAPI> getDataQualityMonitoredProjectSummary(HttpServletRequest req) throws Exception {
        List<ProjectsService.UIProject> projects;
        // Only authentication and the project listing need the transaction; the jobs database
        // lookup runs after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            projects = projectsService.listAccessibleUnsafe(authCtx, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // Keys of the result come from the lookup's map, not from the project list: if the caller
        // can read projects A, B and C and the lookup returns points only for A and C, the
        // response holds two entries.
        Map<String, ReadOnlyJobsInternalDB.DataQualityProjectPoint> dataQualityProjectPointMap = readOnlyJobsInternalDB.getLastDataQualityProjectStatusesForList(projects.stream().map(p -> p.getProjectKey()).collect(Collectors.toList()));
        Map<String, DataQualityProjectAPI> result = new HashMap<>();
        for (Map.Entry<String, ReadOnlyJobsInternalDB.DataQualityProjectPoint> entry : dataQualityProjectPointMap.entrySet()) {
            result.put(entry.getKey(), new DataQualityProjectAPI(entry.getValue()));
        }
        return result;
    }
}
