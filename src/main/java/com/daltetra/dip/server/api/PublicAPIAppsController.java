/*
 * Public API for app templates that lists templates visible to the caller, returns a template
 * manifest, lists projects created from a template and starts a new instantiation. Each endpoint
 * authenticates the caller from the request and runs its permission checks inside a read
 * transaction. Enrichment of listed instances and the instantiation itself happen after that
 * transaction has closed.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.AppManifest;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;

@Controller
@RequestMapping("/publicapi/apps")
public class PublicAPIAppsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

	@Autowired
	private ProjectsService projectsService;
	@Autowired
	private AppsService appsService;
	@Autowired
	private TransactionService transactionService;


    /**
     * Lists visible app templates; when tags are given, an app is kept if it shares at least one
     * tag with the query. Example: tags a and b keep an app tagged b and c but drop one tagged
     * only c, and no tags at all returns every visible app.
     */
    @AuditedCall({
    	"msgType", "apps-list"
    })
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public @ResponseBody List<AppsService.AppListItem> list(HttpServletRequest req, @RequestParam(value = "tags", required = false) String[] tagList) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            AppsService.AppsList apps = appsService.listAppTemplates_T(authCtx);
    
            if (tagList != null && tagList.length > 0) {
                List<AppsService.AppListItem> unfiltered = apps.items;
                List<AppsService.AppListItem> filtered = Lists.newArrayList();
                Set<String> tagSet = Sets.newHashSet(tagList);
    
                for (AppsService.AppListItem p : unfiltered) {
                    if (!Sets.intersection(Sets.newHashSet(p.tags), tagSet).isEmpty()) {
                        filtered.add(p);
                    }
                }
                // The filtered list replaces the items of the AppsList returned by the service.
                apps.items = filtered;
            }
    
            return apps.items;
        }
    }

    /**
     * The manifest is returned only to callers who pass the instantiate permission check for this
     * app.
     */
    @AuditedCall({
    	"msgType", "app-get",
    	"appId", "${appId}"
    })
    @RequestMapping(value = "/{appId}/", method = RequestMethod.GET)
    public @ResponseBody AppManifest getManifest(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);

            return appsService.getAppTemplateManifest_T(appId);
        }
    }

    @AuditedCall({
        "msgType", "app-get",
        "appId", "${appId}"
    })
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.GET)
    public @ResponseBody List<ProjectsService.HomepageProjectItem> getInstances(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        List<ProjectsService.HomepageProjectItem> instances = Lists.newArrayList();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            List<SerializedProject> projects = Lists.newArrayList();
            // The special id __ORPHANS__ selects app instances whose generating app id is
            // non-blank but no longer among the existing app ids; no per-app permission check
            // applies to it.
            if (StringUtils.equals("__ORPHANS__", appId)) {
                Set<String> existingAppIds = Sets.newHashSet(appsService.listAppIds_T());
                for (SerializedProject p : projectsService.listAllUnsafe()) {
                    if (p.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(p.generatingAppId) && !existingAppIds.contains(p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            } else {
                // For a real app id the caller must be allowed to instantiate it before its
                // instances are listed.
                appsService.checkAppInstantiatePerm_T(authCtx, appId);

                for (SerializedProject p : projectsService.listAllUnsafe()) {
                    if (p.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.equals(appId, p.generatingAppId)) {
                        projects.add(p);
                    }
                }
            }
            for (SerializedProject p : projects) {
                // Each candidate still goes through a read-permission check, and projects the
                // caller cannot read come back null and are dropped.
                ProjectsService.HomepageProjectItem hpi = projectsService.getProjectItemWithReadPermissionCheckFromProject(authCtx, p, true, true);
                if (hpi != null) {
                    instances.add(hpi);
                }
            }
        }
        // Enrichment runs after the read transaction has closed, using the caller context captured
        // inside it.
        for (ProjectsService.HomepageProjectItem hpi : instances) {
            projectsService.enrichHomepageProjectItem_NT(hpi, authCtx, true, false, new HashMap<>());
        }
        return instances;
    }

    @AuditedCall({
        "msgType", "app-create-instance",
        "appId", "${appId}"
    })
    @RequestMapping(value = "/{appId}/instances", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<AppsService.AppInstantiationResult> createInstance(HttpServletRequest req, HttpServletResponse resp, @PathVariable String appId) throws Exception {
        // The body is parsed before authentication, so a malformed body fails before any
        // permission check runs.
        AppsService.AppInstantiationRequest request = getRequestBodyAs(req, AppsService.AppInstantiationRequest.class);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            appsService.checkAppInstantiatePerm_T(authCtx, appId);
        }
        // A missing targetProjectKey gives HTTP 400, and missing variables default to an empty
        // JSON object.
        AppsService.AppInstantiationParams appInstantiationParams = new AppsService.AppInstantiationParams(
                Optional.ofNullable(request.targetProjectKey).orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "targetProjectKey is mandatory")),
                request.targetProjectName,
                null,
                request.appInstanceCreatorFullId,
                Optional.ofNullable(request.variables).orElse(new JsonObject()),
                request.isTemporaryAppInstance
        );
        // Returns a future response for the started instantiation rather than waiting for the
        // project to be created.
        return appsService.startInstantiate_NT(authCtx, appId, appInstantiationParams, false, false);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.api.apps");
}
