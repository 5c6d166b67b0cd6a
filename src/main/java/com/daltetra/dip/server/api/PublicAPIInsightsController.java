/*
 * Serves the public REST endpoints for a project's insights: list, fetch, delete, create and
 * update. Each handler resolves the caller's auth context from the request and opens a read or
 * write transaction from TransactionService. It then checks project privileges through
 * IPermissionsService or ProjectsService and hands storage to InsightsService. Write handlers
 * commit only after the service call returns, so a failed privilege check or storage error leaves
 * nothing committed. Create and update also accept a content type and payload next to the insight,
 * and for static_file insights they copy the content type into the insight's params.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/insights")
public class PublicAPIInsightsController extends PublicAPIControllerBase {
    
    @Autowired
    private InsightsService insightsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    @Autowired
    private UsersService usersService;

    /**
     * Entry returned by list(): the taggable base fields plus type, owner and listed copied from
     * the insight. ownerDisplayName is not final because list() fills it in after construction
     * from UsersService.
     */
    public static class InsightListItem extends TaggableObjectsService.TaggableListItem {
        public final String type;
        public final String owner;
        public String ownerDisplayName;
        public final boolean listed;
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.INSIGHT;
        }
        public InsightListItem(Insight insight) {
            super(insight);
            this.type = insight.type;
            this.owner = insight.owner;
            this.listed = insight.listed;
        }
    }

    @AuditedCall({"msgType", "insights-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    @ResponseBody
    public List<InsightListItem> list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The read transaction covers the auth lookup, the privilege check and the per-insight
        // user and tag lookups. It closes before Spring serializes the returned list.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            List<InsightListItem> result = new ArrayList<>();
            // The service receives authCtx, so which insights appear can depend on the caller and
            // not only on the READ_CONF check above.
            for (Insight insight: insightsService.listUnsafeVisible(authCtx, projectKey)) {
                InsightListItem listItem = new InsightListItem(insight);
                
                // An owner that cannot be resolved gives a null display name, and the entry is
                // still listed.
                UsersService.UIUser owner = usersService.getUserOrNull_NoLeak(listItem.owner);
                listItem.ownerDisplayName = owner != null ? owner.displayName : null;
                
                // Copies edition information derived from the insight's tags onto the list item.
                taggableObjectsService.setEditionInfoFromTags(insight, listItem);
                
                result.add(listItem);
            }
            return result;
        }
    }
    
    @AuditedCall({"msgType", "insight-get", "insightId", "${insightId}"})
    @RequestMapping(value = "/{insightId:.+}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable final String insightId) throws Exception {
        // Declared outside the try so the insight can be written as JSON after the read
        // transaction has closed.
        Insight insight;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            insight = insightsService.getMandatoryUnsafe(projectKey, insightId);
        }
        
        writeJSON(resp, insight);
    }

    @AuditedCall({"msgType", "insight-delete", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping(value = "/{insightId:.+}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable final String insightId) throws Exception {
        // Built before the transaction so the same text serves as commit message and response
        // body; project "P1" and insight "abc" give "Deleted insight P1.abc".
        String commitMessage = "Deleted insight " + projectKey + "." + insightId;
        // Resolved before the write transaction because beginWriteAsLoggedInUser needs the auth
        // context to open it.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            insightsService.delete(projectKey, insightId);
            // Reached only if the privilege check and delete did not throw.
            t.commit(commitMessage);
        }
        writeMessage(resp, commitMessage);
    }
    
    /**
     * Request body for update: the full insight plus an optional content type and a payload handed
     * to save.
     */
    static class InsightWithPayload {
        Insight insight;
        String contentType;
        String payload;
    }
    
    /**
     * Request body for create; the insight is a prototype whose id is discarded and assigned by
     * the server.
     */
    static class InsightCreationInfo {
        Insight insightPrototype;
        String contentType;
        String payload;
    }

    @AuditInline
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public void create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        InsightCreationInfo ip = getRequestBodyAs(req, InsightCreationInfo.class);
        if (ip.insightPrototype == null) {
            throw new IllegalArgumentException("No insight provided");
        }
        Insight insight = ip.insightPrototype;
        
        // The project key from the path overrides any key in the body, and the id is cleared so a
        // fresh one is assigned below.
        insight.projectKey = projectKey;
        insight.id = null;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            
            // Missing params become a new instance of the params class registered for this insight
            // in InsightsRegistry, so the getParamsAs cast below has an object to work on.
            if (insight.params == null) {
                insight.params = InsightsRegistry.getMeta(insight).paramsClass().newInstance();
            }
    
            // For static files the handler derives a generic file type from the insight, and that
            // type and the request's content type are stored in params before saving.
            if ("static_file".equals(insight.type)) {
                if(StringUtils.isBlank(ip.contentType)) {
                }
                StaticFileInsightMeta.StaticFileInsightHandler sih = new StaticFileInsightMeta.StaticFileInsightHandler(insight);
                StaticFileInsightMeta.StaticFileInsightParams params = insight.getParamsAs(StaticFileInsightMeta.StaticFileInsightParams.class);
                params.contentType = ip.contentType;
                params.filetype = sih.getGenericType();
            }
            
            // Id and owner must be set before save. save gets true here for a new insight, while
            // update passes false.
            insightsService.setIdAndOwnerOnNewInsight(insight, authCtx);
            insightsService.save(insight, true, ip.payload);
            writeJSON(resp, new Id(insight.id));
            // With name "Sales", project "P1" and generated id "x1" the message is "Saved insight
            // Sales (P1.x1)".
            t.commit(String.format("Saved insight %s (%s.%s)", insight.name, projectKey, insight.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            // Emitted after the commit, so only creations that committed are recorded.
            auditTrailService.generic("insight-create").with("projectKey", projectKey).with("insightId", insight.id).with("insightName", insight.name).emit();
        }
    }
    
    @AuditedCall({"msgType", "insight-save", "projectKey", "${projectKey}", "insightId", "${insightId}"})
    @RequestMapping(value = "/{insightId:.+}", method = RequestMethod.POST)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable final String insightId) throws Exception {
        // Project key and id are then overwritten from the path, so the body cannot redirect the
        // save to another project or insight.
        InsightWithPayload ip = getRequestBodyAs(req, InsightWithPayload.class);
        if (ip.insight == null) {
            throw new IllegalArgumentException("No insight provided");
        }
        Insight insight = ip.insight;

        insight.projectKey = projectKey;
        insight.id = insightId;
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The project's permissionsVersion picks the privilege model: LEGACY projects need
            // WRITE_CONF, other projects need WRITE_DASHBOARDS.
            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
            if (sp.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                permissionsService.checkProjectPrivileges(authCtx, projectKey,
                        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey,
                        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS});
            }
            
            if ("static_file".equals(insight.type)) {
                // Unlike create, content type and file type are replaced only when the request
                // supplies a non-blank content type; otherwise params keep what the body sent.
                if(StringUtils.isNotBlank(ip.contentType)) {
                    StaticFileInsightMeta.StaticFileInsightParams params = insight.getParamsAs(StaticFileInsightMeta.StaticFileInsightParams.class);
                    StaticFileInsightMeta.StaticFileInsightHandler sih = new StaticFileInsightMeta.StaticFileInsightHandler(insight);
                    params.contentType = ip.contentType;
                    params.filetype = sih.getGenericType();
                }
            }

            // Loaded after the base privilege check and compared with the incoming insight to
            // decide which extra privileges apply.
            Insight existing = insightsService.getMandatoryUnsafe(projectKey, insightId);
            
            if (!StringUtils.equals(existing.owner, authCtx.getIdentifier())) {
                // Only people with moderate-dashboard priv can totally modify somebody else's share
                if (sp.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                    projectsService.checkPerm(authCtx, projectKey,
                            new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS});
                }
                // No else here because only administrators will be able to change the owner
            }
            // Changing the owner field requires project ADMIN. StringUtils.equals treats two nulls
            // as equal, so null to null is no change, but null to a user is.
            if (!StringUtils.equals(existing.owner, insight.owner)) {
                projectsService.checkPerm(authCtx, projectKey,
                        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
            }
            // Toggling listed requires MODERATE_DASHBOARDS only on LEGACY projects; elsewhere the
            // base WRITE_DASHBOARDS check is enough.
            if (existing.listed != insight.listed) {
                if (sp.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY) {
                    permissionsService.checkProjectPrivileges(authCtx, projectKey,
                            new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS});
                }
            }

            // Runs only after every check above has passed; the response id is the one from the
            // path.
            insightsService.save(insight, false, ip.payload);
            writeJSON(resp, new Id(insightId));
            t.commit(String.format("Saved insight %s (%s.%s)", insight.name, projectKey, insightId), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }
    }
    
    static DKULogger logger = DKULogger.getLogger("dip.publicapi.insights");
}
