/*
 * Serves the public REST endpoints for a project's jobs: list recent jobs, start a job, read a
 * job's status, abort a job and download its log. Each handler first opens a short read
 * transaction to resolve the caller's auth context and check a project privilege: READ_CONF for
 * listing, status and logs, WRITE_CONF for start and abort. It closes that transaction before
 * calling the jobs or flow execution service and writing the JSON response. Starting a job turns
 * the request's CreationJobDef into a JobDef, filling defaults for missing fields, and echoes that
 * definition back with the new job id.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.CreationJobDef;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.LogsService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/jobs")
public class PublicAPIJobsController extends PublicAPIControllerBase {
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private FlowExecutionService2 flowExecutionService;
    
    @Autowired
    private ReadWriteJobsInternalDB jobsService;

    @Autowired
    private MetaAuthService authService;
    
    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AuditTrailService auditTrailService;
    
    @Autowired
    private VariablesService variablesService;
    
    @AuditedCall({"msgType", "jobs-list", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method={RequestMethod.GET})
    public void listJobs(HttpServletRequest req, HttpServletResponse resp, 
            @PathVariable String projectKey, 
            @RequestParam(defaultValue="100") String limit) throws Exception {
    	// The limit arrives as text and defaults to "100". Non-numeric text such as "abc" makes
    	// parseInt throw NumberFormatException before any permission check runs.
    	Integer lim = Integer.parseInt(limit);
    	// Only negative values are refused, so "-1" fails here while "0" is accepted and passed on
    	// to the job query.
    	if (lim < 0) {
    		throw new DKUControllerBase.MalformedRequestException("limit parameter must be positive");
    	}
    	
    	// The transaction only spans authentication and the privilege check; it closes before the
    	// job summaries are read.
    	try(Transaction t = transactionService.beginRead()) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
    	}

        List<FlowExecutionService2.JobSummary> ret = jobsService.getLastJobs_NT(projectKey, lim);
        writeJSON(resp, ret);
    }

    @AuditInline
    @RequestMapping(value="/", method={RequestMethod.POST})
    public void start(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        
    	CreationJobDef cjd = getRequestBodyAs(req, CreationJobDef.class);
    	JobDef jd = new JobDef();
    	jd.projectKey = projectKey;
    	// The project's variables context is loaded up front because the partition expansion below
    	// needs it once all outputs are collected.
    	VariablesContext vc = variablesService.getForProject(jd.projectKey);
    	
    	// Guards the loop below against a null outputs list; an empty list passes and yields a job
    	// definition with no outputs.
    	require(cjd.outputs != null, "outputs is null");
    	
        for (CreationJobDef.Output coutput : cjd.outputs) {
            require(!StringUtils.isBlank(coutput.id), "id in output is null");
            JobDef.JobOutput jo = new JobDef.JobOutput(null, coutput.id, coutput.partition);
            // A blank output project key, such as "" or "  ", falls back to the project in the
            // URL; a non-blank key targets that other project as given.
            if (StringUtils.isBlank(coutput.projectKey)) {
                jo.targetDatasetProjectKey = projectKey;
            } else {
                jo.targetDatasetProjectKey = coutput.projectKey;
            }
            // An output with no type is treated as a dataset.
            if (coutput.type == null) {
                jo.type = FlowComputable.FCType.DATASET;
            } else {
                jo.type = coutput.type;
            }
            jd.outputs.add(jo);
        }

        // Runs after every output has been added, so each collected output goes through the
        // expansion with the project variables.
        jd.expandInPlaceOutputsTargetPartition(vc);

    	// With no type in the request, the job defaults to a non-recursive forced build.
    	if (cjd.type == null) {
    		jd.type = JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
    	} else {
    		jd.type = cjd.type;
    	}
    	jd.refreshHiveMetastore = cjd.refreshHiveMetastore;
        jd.autoUpdateSchemaBeforeEachRecipeRun = cjd.autoUpdateSchemaBeforeEachRecipeRun;
        jd.stopAtComputableRefs = cjd.stopAtComputableRefs;
        jd.stopAtFlowZoneBoundary = cjd.stopAtFlowZoneBoundary;

        final String jobId;
        // The WRITE_CONF check comes after the definition is built, so a malformed body is
        // rejected before authentication is consulted.
        try (Transaction t = transactionService.beginRead()) {
        	AuthCtx authCtx = authService.getTicketOrKey(req);
        	permissionsService.checkProjectPrivileges(authCtx, jd.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            
            // Timestamp, trigger type and initiator are stamped only after the privilege check, so
            // the initiator is the authenticated caller's identifier.
            jd.initiationTimestamp = System.currentTimeMillis();
    		jd.triggeredFrom = JobDef.JobTriggerType.API;
    		jd.initiator = authCtx.getIdentifier();
            jobId = flowExecutionService.startJob(jd, authCtx);
        }
        Id ret = new Id(jobId);

        // The response body is built from a JSON deep copy of the submitted definition, with the
        // id returned by startJob set on it.
        JobDef outputDef = JSON.deepCopy(jd);
        outputDef.id = ret.id;
        // The method is marked @AuditInline rather than @AuditedCall, so the job-start audit event
        // is emitted here, after the job id is known.
        auditTrailService.generic("job-start").with("projectKey", projectKey).with("jobId", outputDef.id).emit();
        writeJSON(resp, outputDef);
    }

    @AuditedCall({"msgType", "job-get-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping(value="/{jobId}/", method={RequestMethod.GET})
    public void status(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String jobId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
        	AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

    	// The status is read outside any transaction; a second read transaction is then opened for
    	// adding the initiator and writing the response.
    	EnhancedSerializedJobStatus ret = flowExecutionService.getStatus_NT(projectKey, jobId);
    	
    	try(Transaction t = transactionService.beginRead()) {
    		flowExecutionService.addInitiator(ret);
			writeJSON(resp, ret);
	    }
	}
	
    @AuditedCall({"msgType", "job-abort", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping(value="/{jobId}/abort", method={RequestMethod.POST})
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId, @PathVariable String projectKey) throws IOException, SQLException, Exception {

        try(Transaction t = transactionService.beginRead()) {
        	AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The reply only confirms that an abort was requested; it carries no job state.
        flowExecutionService.abort_NT(null, projectKey, jobId);
    	ResponseMessage ret = new ResponseMessage("abort requested");
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "job-download-status", "projectKey", "${projectKey}", "jobId", "${jobId}"})
    @RequestMapping(value="/{jobId}/log", method ={RequestMethod.GET})
    public void getLogs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, 
                        @PathVariable String jobId, @RequestParam(defaultValue="") String activity) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Log access needs more than READ_CONF: when logs are hidden by configuration, only
            // admins pass canAccessLogs.
            if (!canAccessLogs(authCtx)) {
                throw new UnauthorizedException("Access denied", "Logs visibility is restricted. Contact your administrator if you need to access these logs");
            }
        }

        File log;
        // A non-blank activity selects that activity's log; otherwise the job's overall output log
        // is served.
        if(StringUtils.isNotBlank(activity)){
            log = LogsService.getActivityLogFile(projectKey, jobId, activity);
        } else {
            log = LogsService.getOutputDotLogFile(projectKey, jobId);
        }

        // The file is replaced by the result of getWithAutoDecompress before the existence check,
        // so the check and the 404 message both refer to that file.
        log = DKUFileUtils.getWithAutoDecompress(log);

        // A missing file ends the request with a 404 whose message includes the absolute path and
        // the job id.
        if (!log.isFile()) {
            send404("Log file " + log.getAbsolutePath() + " for job " + jobId + " not found", resp);
            return;
        }

        writeFileWithAutoDecompress(resp, log, "text/plain");
    }
    
    /****************************************************
     * Utilities
     ****************************************************/
    
    static DKULogger logger = DKULogger.getLogger("dip.api.jobs");
    
    /**
     * True when logs are not hidden, whatever the caller; when they are hidden, true only for
     * admins.
     */
    public static boolean canAccessLogs(AuthCtx authCtx) {
        return !ApplicationConfigurator.hideLogs() || authCtx.isAdmin();
    }
}
