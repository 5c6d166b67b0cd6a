/*
 * Exposes REST endpoints under /publicapi/projects/{projectKey}/dashboards to list, create, read,
 * update and delete a project's dashboards. Each handler resolves the caller's AuthCtx from the
 * request and checks project-level dashboard privileges before it reads or changes any dashboard.
 * Create and update run in two phases. First, a read transaction authenticates, checks permissions
 * and overwrites server-controlled fields on the request body. Then a separate write transaction
 * saves and commits. Delete does its checks and its removal inside one write transaction. Every
 * handler carries an AuditedCall annotation with its message type and path variables.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dashboards.DashboardsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/dashboards")
public class PublicAPIDashboardController extends PublicAPIControllerBase {
	/**
	 * Supplies the read transactions used for lookups and permission checks, and the write
	 * transactions whose commit message records each change.
	 */
	@Autowired private TransactionService transactionService;
	@Autowired private MetaAuthService authService;
	@Autowired private ProjectsService projectsService;
	@Autowired private DashboardsService dashboardsService;
	@Autowired private TaggableObjectsService taggableObjectsService;
	@Autowired private UsersService usersService;

	/**
	 * Builds one list item per dashboard returned by dashboardsService.listDashboards for this
	 * caller. Each item gets its reader-authorization status, the owner's display name and edition
	 * info taken from the dashboard's tags. READ_DASHBOARDS is checked before the loop, so owner
	 * lookups only happen after that check.
	 */
	@AuditedCall({"msgType", "dashboards-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/", method=RequestMethod.GET)
	@ResponseBody
	public List<Dashboard.DashboardListItem> listDashboards(HttpServletRequest req, @PathVariable String projectKey) throws IOException, DKUSecurityException {
		try(Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			projectsService.checkPerm(authCtx, projectKey,
					Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
			List<Dashboard.DashboardListItem> result = new ArrayList<>();
			for(Dashboard dashboard : dashboardsService.listDashboards(authCtx, projectKey)) {
				Dashboard.DashboardListItem listItem = new Dashboard.DashboardListItem(dashboard);
				listItem.hasMissingReaderAuthorizations = dashboardsService.hasMissingReaderAuthorizations(dashboard);
				UsersService.UIUser owner = usersService.getUserOrNull_NoLeak(listItem.owner); // we're checking permission before, so no leak
				// An owner who cannot be resolved gives a null display name rather than failing
				// the whole listing.
				listItem.ownerDisplayName = owner != null ? owner.displayName : null;
				taggableObjectsService.setEditionInfoFromTags(dashboard, listItem);
				result.add(listItem);
			}
			return result;
		}
	}

	/**
	 * Whatever projectKey, owner and id the body carries are replaced. The key comes from the
	 * path, the owner is the caller's identifier, and the id is freshly generated, so a client
	 * cannot choose them. Requires WRITE_DASHBOARDS on the project.
	 */
	@AuditedCall({"msgType", "dashboards-create", "projectKey", "${projectKey}"})
	@RequestMapping(value="/", method=RequestMethod.POST)
	@ResponseBody
	public Dashboard createDashboard(HttpServletRequest req, @PathVariable String projectKey, @RequestBody Dashboard data) throws IOException, DKUSecurityException, CodedException {
		data.projectKey = projectKey;

		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			SerializedProject project = projectsService.getMandatoryUnsafe(data.projectKey);
			projectsService.checkPerm(authCtx, project.projectKey,
					Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
			data.owner = authCtx.getIdentifier();
			// The id is generated under the read transaction but saved under a later write
			// transaction. A save that finds this id already taken therefore fails instead of
			// overwriting.
			data.id = dashboardsService.generateUniqueId(data.projectKey);
		}

		Dashboard dashboard;
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			dashboard = dashboardsService.save(data, true /* fail if it already exists */);
			// The commit message records the generated id.
			t.commit("Created dashboard: " + dashboard.id);
		}
		return dashboard;
	}

	@AuditedCall({"msgType", "dashboard-get", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
	@RequestMapping(value="/{dashboardId}", method=RequestMethod.GET)
	@ResponseBody
	public Dashboard getDashboard(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String dashboardId) throws IOException, DKUSecurityException {
		try(Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			projectsService.checkPerm(authCtx, projectKey,
					Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS);
			return dashboardsService.getDashboardWithExpandedContent(projectKey, dashboardId, authCtx);
		}
	}

	/**
	 * The path fixes id and project key, and the stored owner is always kept. WRITE_DASHBOARDS is
	 * always required. ADMIN is also required when the body's owner differs from the stored one.
	 * In LEGACY-permission projects, MODERATE_DASHBOARDS is also required when the listed flag
	 * changes or the caller is not the stored owner. Example: in a LEGACY project, a non-owner
	 * with WRITE_DASHBOARDS who resends the unchanged owner still needs MODERATE_DASHBOARDS.
	 */
	@AuditedCall({"msgType", "dashboard-update", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
	@RequestMapping(value="/{dashboardId}", method=RequestMethod.PUT)
	@ResponseBody
	public Dashboard updateDashboard(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String dashboardId, @RequestBody Dashboard data) throws IOException, DKUSecurityException, CodedException {
		data.id = dashboardId;
		data.projectKey = projectKey;
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			SerializedProject project = projectsService.getMandatoryUnsafe(data.projectKey);
			projectsService.checkPerm(authCtx, project.projectKey,
					Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
			Dashboard existing = dashboardsService.getMandatoryUnsafe(data.projectKey, data.id);
			// A body with no owner compares null with the stored owner. StringUtils.equals treats
			// that as different unless the stored owner is also null, so such a request also needs
			// ADMIN.
			if(!StringUtils.equals(existing.owner, data.owner)) {
				// only project admin can change owner
				projectsService.checkPerm(authCtx, project.projectKey,
						Privileges.ProjectLevelPrivilegeType.ADMIN);
			}
			// This owner test compares the stored owner with the caller, not with the body, so it
			// applies even when the owner field is unchanged.
			if(project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY &&
					(existing.listed != data.listed || !StringUtils.equals(existing.owner, authCtx.getIdentifier()))) {
				// legacy mode only
				projectsService.checkPerm(authCtx, project.projectKey,
						Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
			}
			// don't allow owner change
			data.owner = existing.owner;
		}

		Dashboard dashboard;
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			dashboard = dashboardsService.save(data, false /* success even if it already exists */);
			t.commitV("Dashboard '%s' updated", dashboardId);
		}
		return dashboard;
	}

	/**
	 * WRITE_DASHBOARDS is checked before the project is even loaded. The stored dashboard is only
	 * fetched for LEGACY projects, to compare its owner with the caller. The response has no body
	 * and status 204.
	 */
	@AuditedCall({"msgType", "dashboard-delete", "projectKey", "${projectKey}", "dashboardId", "${dashboardId}"})
	@RequestMapping(value="/{dashboardId}", method=RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.NO_CONTENT)
	public void deleteDashboard(HttpServletRequest req, @PathVariable String projectKey, @PathVariable String dashboardId) throws IOException, DKUSecurityException, CodedException {
		try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			projectsService.checkPerm(authCtx, projectKey,
					Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
			SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
			// In LEGACY projects, deleting a dashboard the caller does not own also needs MODERATE_DASHBOARDS.
			if(project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY &&
					!StringUtils.equals(dashboardsService.getMandatoryUnsafe(projectKey, dashboardId).owner, authCtx.getIdentifier())) {
				projectsService.checkPerm(authCtx, project.projectKey,
						Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS);
			}
			// Deletion runs only after every check above has passed within this same transaction.
			dashboardsService.delete(projectKey, dashboardId);
			t.commitV("Dashboard '%s' deleted", dashboardId);
		}
	}
}
