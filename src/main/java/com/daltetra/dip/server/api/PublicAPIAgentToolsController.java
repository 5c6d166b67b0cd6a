/*
 * Serves the public REST API for a project's agent tools: listing, creating, reading, saving,
 * deleting, describing, describing a call and invoking them. Each endpoint authenticates the
 * caller from the HTTP request with a ticket or key, checks project privileges, and, for a tool
 * that lives in another project, checks that the caller can reach it from the calling project.
 * Reads run inside short read transactions, and writes run inside write transactions that are
 * committed with a message. Invocation looks up the tool type's meta in the registry, builds and
 * initialises a runner, runs it, attaches a trace span to the output, and emits one audit record
 * whether the call succeeds or fails.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.llm.AgentToolsController;
import com.daltetra.dip.server.services.AccessibleObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSONRedactor;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PublicAPIAgentToolsController extends PublicAPIControllerBase {
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private AgentToolsDAO agentToolsDAO;
    @Autowired private AgentToolsCRUDService crudService;
    @Autowired private ComputeResourceUsageReportingService cruReportingService;
    @Autowired private AccessibleObjectsService accessibleObjectsService;

    /**
     * Does nothing when toolRef is null or belongs to projectKey. Otherwise it first asks for
     * plain access to the tool's owning project, and only if that throws does it require the tool
     * to be readable and usable from projectKey; that second check's exception reaches the caller.
     * For example, calling from project A with a tool in project B passes for a user with access
     * to B, and otherwise the tool must be shared to A.
     */
    private void checkAccessSharedTool(final AuthCtx authCtx, final String projectKey, final AnyLoc toolRef) throws IOException, DKUSecurityException {
        if (toolRef != null && !Objects.equals(toolRef.getProjectKey(), projectKey)) {
            // Tool from another project: without access to that project, it must be shared to projectKey
            try {
                permissionsService.checkAnyProjectAccess(authCtx, toolRef.getProjectKey());
            } catch (DKUSecurityException e) {
                projectsService.failIfNoAgentToolReadUseAccess(authCtx, toolRef, projectKey);
            }
        }
    }

    /**
     * Used by the listing, describe and invoke endpoints; any access to projectKey is enough here,
     * unlike the READ_CONF check below. If the project check throws, the compute-resource-usage
     * context is never set on the thread. The read transaction closes when the method returns.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(final HttpServletRequest req, final String projectKey, final AnyLoc toolRef) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
            AuthCtx authCtx = authCtxUsage.getAuthCtx();
            permissionsService.checkAnyProjectAccess(authCtx, projectKey);
            ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsage(req, authCtxUsage);
            checkAccessSharedTool(authCtx, projectKey, toolRef);
            return authCtx;
        }
    }

    /**
     * Requires READ_CONF on projectKey and sets no compute-resource-usage context, so it suits
     * plain configuration reads.
     */
    private AuthCtx authAndCheckReadAccess(final HttpServletRequest req, final String projectKey, final AnyLoc toolRef) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            checkAccessSharedTool(authCtx, projectKey, toolRef);
            return authCtx;
        }
    }

    /**
     * Request body of the invocations endpoint; its input goes to the runner unchanged and, after
     * redaction, to logs and audit.
     */
    public static class ToolInvocation {
        public AgentToolRunner.AgentToolInput input;
    }

    /**
     * Request body of describe-tool-call; descriptor and input are both handed to the tool meta.
     */
    public static class ToolCallDescriptionRequest extends ToolInvocation {
        public LLMClient.FunctionTool descriptor;
    }

    /**
     * Flat copy of a tool's main fields for listing; descriptor stays null unless the caller asks
     * for descriptors.
     */
    public static class ToolsListItem  {
        public String projectKey;
        public String id;
        public String type;
        public String name;
        public String shortDesc;
        public String description;

        public AgentToolMeta.ToolDescriptor descriptor;
    }

    public static class ToolsDescriptions {
        public List<ToolsListItem> tools = new ArrayList<>();
    }

    @AuditedCall({
            "msgType", "agent-tools-list",
            "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = {"/publicapi/projects/{projectKey}/agents/tools"}, method = {RequestMethod.GET})
    public ToolsDescriptions listTools(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
                                       @RequestParam(defaultValue = "false") boolean includeDescriptors,
                                       @RequestParam(defaultValue = "false") boolean foreign) throws Exception {
        // A null tool reference skips the shared-tool check, so only access to projectKey is
        // required here.
        AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, null);
        List<AgentTool> tools;
        try (Transaction t = transactionService.beginRead()) {
            // Without foreign, only tools stored in projectKey are listed. With foreign, the list
            // holds the agent-tool objects the caller may run from projectKey, and each object's
            // payload is cast to AgentTool.
            if (!foreign) {
                tools = agentToolsDAO.list(projectKey);
            } else {
                List<AccessibleObjectsService.AccessibleObject> objects = this.accessibleObjectsService.listAccessibleObjectsUnsafe(authCtx, projectKey, ITaggingService.TaggableType.AGENT_TOOL, SerializedProject.ReaderAuthorization.Mode.RUN);
                tools = objects.stream().map(o -> (AgentTool)o.object).toList();
            }
        }

        ToolsDescriptions ret = new ToolsDescriptions();
        for (AgentTool tool : tools) {
            ToolsListItem item = new ToolsListItem();
            item.projectKey = tool.projectKey;
            item.id = tool.id;
            item.type = tool.type;
            item.name = tool.name;
            item.shortDesc = tool.shortDesc;
            item.description = tool.description;

            // Descriptors are computed after the read transaction has closed, one meta lookup per
            // tool type. They receive the calling projectKey, not the tool's own project.
            if (includeDescriptors) {
                final AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
                item.descriptor = meta.getResultingDescriptor(authCtx, projectKey, tool);
            }

            ret.tools.add(item);
        }
        return ret;
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools", method = RequestMethod.POST)
    @ResponseBody
    public Id createAgentTool(HttpServletRequest req, @PathVariable String projectKey, @RequestBody AgentToolsController.ProtoAgentTool proto) throws Exception {
        // Authentication and the WRITE_CONF check run inside the write transaction, so a
        // permission failure also lands in the catch below. The success audit is emitted only
        // after commit returns.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            Id newId = new Id(crudService.create(authCtx, projectKey, proto));
            t.commit("Created agent tool " + newId.id);

            auditTrailService.generic("agent-tool-create")
                    .with("projectKey", projectKey)
                    .with("agentToolId", newId.id)
                    .emit();
            return newId;
        } catch (Exception e) {
            // Every failure, including one from authentication or commit, is audited with the
            // requested name and type and then rethrown unchanged.
            auditTrailService.failure("agent-tool-create", e)
                    .with("projectKey", projectKey)
                    .with("name", proto.name)
                    .with("type", proto.type.toString())
                    .emit();
            throw e;
        }
    }

    @AuditedCall({
            "msgType", "agent-tool-get",
            "projectKey", "${projectKey}",
            "toolId", "${toolId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}", method = RequestMethod.GET)
    @ResponseBody
    public AgentTool getAgentTool(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String toolId)
            throws Exception {
        // The resolved location may point to a project other than projectKey; the access check
        // below handles that case.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, toolId);
        // The returned context is not needed; the call is made only for its access checks.
        authAndCheckReadAccess(req, projectKey, loc);

        try (Transaction ignored = transactionService.beginRead()) {
            return agentToolsDAO.getMandatory(loc);
        }
    }

    @AuditedCall({
            "msgType", "agent-tool-save",
            "projectKey", "${projectKey}",
            "toolId", "${toolId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}", method = RequestMethod.PUT)
    public void saveAgentTool(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String toolId, @RequestBody AgentTool agentTool)
            throws Exception {
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, toolId);
        // A tool owned by another project is rejected before any authentication or transaction
        // starts.
        if (!projectKey.equals(loc.getProjectKey())) {
            throw new UnsupportedOperationException("The tool " + toolId + " is a shared tool and can only be modified from the original project.");
        }

        try (RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The project and id come from the URL, so values for these fields in the body are
            // ignored and cannot redirect the save to another tool.
            agentTool.projectKey = loc.getProjectKey();
            agentTool.id = loc.getId();
            crudService.save(authCtx, agentTool, false);
            rwt.commit("Saved agent tool " + toolId);
        }
    }

    @AuditedCall({
            "msgType", "agent-tool-delete",
            "projectKey", "${projectKey}",
            "toolId", "${toolId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}", method = RequestMethod.DELETE)
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteToolAgent(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String toolId)
            throws Exception {
        // As with save, a tool resolved to another project is refused before authentication.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, toolId);
        if (!projectKey.equals(loc.getProjectKey())) {
            throw new UnsupportedOperationException("The tool " + toolId + " is a shared tool and can only be deleted from the original project.");
        }

        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Fails if the tool does not exist
            agentToolsDAO.getMandatory(loc);
            // loc's project equals projectKey here because of the earlier check, so deleting by
            // projectKey and id targets the resolved tool.
            crudService.delete(authCtx, projectKey, loc.getId());
            t.commit("Deleted agent tool " + toolId);
        }
    }

   @AuditedCall({
            "msgType", "agent-tool-get-metadata",
            "projectKey", "${projectKey}",
            "agentToolId", "${toolId}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}/descriptor", method = RequestMethod.GET)
    public AgentToolMeta.ToolDescriptor describeTool(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey, @PathVariable String toolId) throws Exception {
        // Unlike getAgentTool, this path uses the access-plus-compute-context check, so sharing
        // and run usage rather than READ_CONF govern who may read the descriptor.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, toolId);

        AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, loc);
        AgentTool tool = null;
        try (Transaction t = transactionService.beginRead()) {
            tool = agentToolsDAO.getMandatory(loc);
        }

        // The descriptor is built after the read transaction has closed and is logged at info
        // level before being returned.
        final AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
        final AgentToolMeta.ToolDescriptor desc = meta.getResultingDescriptor(authCtx, projectKey, tool);
        logger.info("Tool desc " + JSON.prettyLog(desc));
        return desc;
    }

   @AuditedCall({
            "msgType", "agent-tool-describe-tool-call",
            "projectKey", "${projectKey}",
            "agentToolId", "${toolId}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}/describe-tool-call", method = RequestMethod.POST)
    public AgentToolMeta.ToolCallDescription describeToolCall(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey, @PathVariable String toolId) throws Exception {
       // The body is parsed before authentication, so a malformed body fails before any access
       // check.
       ToolCallDescriptionRequest toolCallDescriptionInput = getRequestBodyAs(req, ToolCallDescriptionRequest.class);
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, toolId);

        AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, loc);
        final AgentTool tool;
        try (Transaction t = transactionService.beginRead()) {
            tool = agentToolsDAO.getMandatory(loc);
        }

        final AgentToolMeta meta = AgentToolsRegistry.getMeta(tool.type);
        // Called outside any transaction opened here, with the caller-supplied descriptor and
        // input.
        return meta.getToolCallDescription_NT(authCtx, projectKey, tool, toolCallDescriptionInput.descriptor, toolCallDescriptionInput.input);
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/tools/{toolId}/invocations", method = RequestMethod.POST)
    public AgentToolRunner.AgentToolOutput invokeTool(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey, @PathVariable String toolId) throws Exception  {
        // Settings are read once at the start; their flags decide below whether tool inputs and
        // outputs are added to the audit record.
        final GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // The audit object exists before anything else, so a failure at any stage, including body
        // parsing and authentication, still produces a record through the finally block.
        final AuditTrailService.EmittableAuditObj auditObj = auditTrailService.generic("agent-tool-run");
        auditObj.with("projectKey", projectKey).with("agentToolId", toolId);
        final AgentToolRunner.AgentToolOutput output;
        // The span stays open for the whole call and is closed by try-with-resources only after it
        // has been attached to output.trace.
        try (LLMClient.LLMMeshTraceSpan span = LLMClient.LLMMeshTraceSpan.start("DKU_MANAGED_TOOL_CALL")) {
            ToolInvocation toolInvocation = getRequestBodyAs(req, ToolInvocation.class);
            // The validation audit is emitted from the raw request body before any authentication
            // or access check.
            LLMAuditHelper.emitToolValidationAuditIfNeeded(auditTrailService, projectKey, toolId, toolInvocation.input);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, toolId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, loc);

            AgentTool tool = null;
            AgentToolMeta meta;
            try (Transaction t = transactionService.beginRead()) {
                tool = agentToolsDAO.getMandatory(loc);
                meta = AgentToolsRegistry.getMeta(tool.type);
                // The dependency access check runs inside the same read transaction that loads the
                // tool, before any runner is built.
                meta.checkAccessDependency(authCtx, tool);
            }

            span.attributes.addProperty("toolProjectKey", tool.projectKey);
            span.attributes.addProperty("toolId", tool.id);
            span.attributes.addProperty("toolType", tool.type);
            // The subtool name is recorded on the span only when it is non-blank.
            if (StringUtils.isNotBlank(toolInvocation.input.subtoolName)) {
                span.attributes.addProperty("subtoolName", toolInvocation.input.subtoolName);
            }
            auditObj.with("toolType", tool.type);

            // The runner is closed when this block exits, on success or failure.
            try (AgentToolRunner runner = meta.buildRunner(authCtx, projectKey, tool)) {
                // The init time is afterInit minus beforeInit, and the run time is afterRun minus
                // afterInit. For example, readings of 1000, 1250 and 1900 give initTimeMS 250 and
                // runTimeMS 650.
                long beforeInit = System.currentTimeMillis();
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.agents.tools.invoke.initRunner.byType." + tool.type)) {
                    runner.init();
                }
                long afterInit = System.currentTimeMillis();

                // Only the redacted copy goes to the trace log and the audit; the runner receives
                // the original input.
                final JsonObject loggableInput = JSONRedactor.redactObject(toolInvocation.input, LLMClient.inputRedactionConfig());
                logger.trace(() -> "Tool input " + JSON.log(loggableInput));
                // Inputs are added to the audit only when the general settings enable it.
                if (gs.generativeAISettings.agentsToolsSettings.auditToolsInputs) auditObj.with("toolInput", JSON.toJsonObject(loggableInput));

                auditObj.with("initTimeMS", afterInit - beforeInit);

                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx("dku.agents.tools.invoke.run.byType." + tool.type)) {
                    output = runner.run(toolInvocation.input);
                }
                logger.trace(() -> "Tool output " + JSON.log(output));

                // afterRun is taken after the output trace log, so runTimeMS also includes that
                // logging.
                long afterRun = System.currentTimeMillis();
                auditObj.with("outcome", "success").with("runTimeMS", afterRun - afterInit);

                if (gs.generativeAISettings.agentsToolsSettings.auditToolsOutputs) {
                    auditObj.with("toolOutput", JSON.toJsonObject(output));
                }

                // The dkuOnBehalfOf value from the input context is copied into the audit when the
                // key is present.
                if (toolInvocation.input.context != null && toolInvocation.input.context.has("dkuOnBehalfOf"))
                    auditObj.with("onBehalfOf", toolInvocation.input.context.get("dkuOnBehalfOf"));

                // Input and output are recorded on the span before it becomes the returned trace.
                span.setToolInput(toolInvocation.input);
                span.setToolOutput(output);

                if (output.trace != null) {
                    // Keep the tool's own trace as a child of this call's span
                    span.children.add(output.trace);
                }
                // The returned output carries this call's span as its trace, and the span already
                // holds any trace the tool produced.
                output.trace = span;
            }
        } catch (Exception e) {
            // Records the exception's canonical class name and its message with causes, then
            // rethrows the exception so the request still fails.
            auditObj.with("outcome", "failure").with("errorType", e.getClass().getCanonicalName()).with("errorMsg", ExceptionUtils.getMessageWithCauses(e));
            throw e;
        } finally {
            // The finally block emits the record on both the success and failure paths.
            auditObj.emit();
        }
        // Execution reaches this point only when the run succeeded, since every exception is
        // rethrown above, so output has been assigned.
        return output;
    }
}
