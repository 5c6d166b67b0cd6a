/*
 * Exposes the public API endpoints for bundles built from a project: list them, read one bundle's
 * details, create, delete or download one, and publish one to the project deployer. Each handler
 * resolves the caller's AuthCtx and requires the export-and-manage-bundles permission inside a
 * short read transaction, then calls DesignBundlesService after the transaction has closed.
 * Creation also expands the release notes with the project's variables and enforces the server
 * rule on skipping Project Standards checks. It then blocks until the export future finishes.
 * Publishing additionally requires permission to create published projects.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.projects.importexport.ExportedProject;
import com.daltetra.dip.projectstandards.ProjectStandardsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The controller for /publicapi/projects/<projectKey>/bundles/exported/
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/bundles")
public class PublicAPIBundlesExportController extends PublicAPIControllerBase {
	@Autowired
	private DesignBundlesService designBundlesService;

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private IPermissionsService permissionsService;
	
	@Autowired
	private TransactionService transactionService;

	@Autowired
	private FutureService futureService;

	/**
	 * Used only to check that the caller may create published projects before a bundle is
	 * published.
	 */
	@Autowired
	private PublishedProjectsService publishedProjectsService;

	/**
	 * Supplies the project's variables for expanding release notes.
	 */
	@Autowired
	private VariablesService variablesService;

	/**
	 * Read for the server-wide setting that decides whether a bundle may be created without
	 * Project Standards checks.
	 */
	@Autowired
	private ProjectStandardsService projectStandardsService;

	@AuditedCall({"msgType", "design-bundles-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/exported", method=RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		// As in every handler here, the permission check runs inside a read transaction that
		// closes before the service call. The check returns nothing that is used, so a refusal
		// surfaces as an exception.
		try (Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
		}
		writeJSON(resp, designBundlesService.listAvailable(projectKey));
	}

	/** 
	 * @api-endpoint "GET /projects/{projectKey}/bundles/exported/{exportedBundleId}"
	 * 
	 * @api-permissions "Can export and manage bundles of the project"
	 * 
	 */	
	@AuditedCall({"msgType", "design-bundle-get", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/exported/{bundleId:.+}", method=RequestMethod.GET)
	public void getBundleDetails(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String bundleId) throws Exception {
		// The {bundleId:.+} pattern on this mapping lets the id match any non-empty path segment,
		// including one that contains dots.
		try (Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
		}
		writeJSON(resp, designBundlesService.getBundleDetails(projectKey, bundleId));
	}

	/** 
	 * @api-endpoint "PUT /projects/{projectKey}/bundles/exported/{exportedBundleId}"
	 * 
	 * @api-field "String releaseNotes / description of the bundle"
	 * @api-param "evaluateProjectStandardsChecks / whether to run the Project Standards Checks during bundle confection. Defaults to true."
	 * 
	 * @api-permissions "Can export and manage bundles of the project"
	 * 
	 */	
	@AuditedCall({"msgType", "design-bundle-create", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/exported/{bundleId:.+}", method=RequestMethod.PUT)
	public void createBundle(HttpServletRequest req, HttpServletResponse resp,
												@PathVariable String projectKey,
												@PathVariable String bundleId,
												@RequestParam(required = false) @Nullable String releaseNotes,
												@RequestParam(defaultValue = "true") boolean evaluateProjectStandardsChecks
	) throws Exception {
		AuthCtx authCtx = null;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
		}

		// userInfo starts empty, and releaseNotes is set only for non-blank input. Null, empty or
		// whitespace-only notes therefore leave it at its default.
		ExportedProject.ExportUserInfo userInfo = new ExportedProject.ExportUserInfo();
		if (StringUtils.isNotBlank(releaseNotes)) {
			VariablesContext variablesContext = variablesService.getForProject(projectKey);
			// Variable references in the notes are replaced with the project's values, and
			// unresolved references are tolerated rather than failing the request. Whitespace is
			// trimmed after expansion, so notes ending in a newline are stored without it.
			userInfo.releaseNotes = variablesContext.expandAllowUnresolved(releaseNotes).trim();
		}

		// ensure that skipping project standards checks is allowed by server configuration
		if (!evaluateProjectStandardsChecks && !projectStandardsService.getGeneralParametersUnsafe().canSkipProjectStandardsChecks) {
			// The rejection happens before any export starts, so a disallowed request creates
			// nothing. When checks are requested, as with the default true, the first operand is
			// false and the server setting is never read.
			throw new IllegalArgumentException("Creating a bundle without evaluating Project Standards Checks is not allowed by configuration");
		}

		// Stamps the export with this node's install id, its node id and the configured studio
		// external URL, together with the user info, the checks flag and the caller.
		FutureResponse<?> fr = designBundlesService.startExportBundle_NT(projectKey, bundleId, DKUApp.getInstallId(), DKUApp.getNodeId(), ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl, userInfo, evaluateProjectStandardsChecks, authCtx);
		// The request blocks until the export future reaches its final response. Only then is the
		// confirmation written, so the client gets just the message and no bundle details.
		fr = futureService.waitForFinalResponse(fr);

		writeMessage(resp, "Created Bundle");
	}

	/** 
	 * @api-endpoint "DELETE /projects/{projectKey}/bundles/exported/{exportedBundleId}"
	 * 
	 * @api-permissions "Can export and manage bundles of the project"
	 * 
	 */	
	@AuditedCall({"msgType", "design-bundle-delete", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/exported/{bundleId:.+}", method=RequestMethod.DELETE)
	public void deleteBundle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String bundleId) throws Exception {
		try (Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
		}
		designBundlesService.deleteBundle(projectKey, bundleId);
		writeMessage(resp, "Deleted Bundle");
	}

	/** 
	 * @api-endpoint "GET /projects/{projectKey}/bundles/exported/{exportedBundleId}/archive"
	 * 
	 * @api-permissions "Can export and manage bundles of the project"
	 * 
	 */	
	@AuditedCall({"msgType", "design-bundle-download", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/exported/{bundleId}/archive", method=RequestMethod.GET)
	public void downloadBundleArchive(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String bundleId
	) throws Exception {
		try (Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
		}
		// The bundle's archive is resolved to a File on the server and streamed back to the client
		// as a download.
		File f = designBundlesService.getBundleArchive(projectKey, bundleId);
		HTTPClientUtils.sendArchiveDownload(f, resp);
	}


	/**
	 * @api-endpoint "POST /projects/{projectKey}/bundles/{bundleId}/publish"
	 *
	 * @api-permissions "Can export and manage bundles of the project, and may create published projects"
	 *
	 */
	@AuditedCall({"msgType", "publish-to-deployer", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/{bundleId}/publish", method=RequestMethod.POST)
	public void publishBundleToProjectDeployer(
			HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String bundleId,
			@RequestParam(required = false) String publishedProjectKey
	 ) throws Exception {
		// Declared without an initializer; every normal exit from the try block below assigns it.
		AuthCtx authCtx;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkCanExportAndManageBundles(authCtx, projectKey);
			// Both checks run in the same read transaction. The caller needs bundle rights on the
			// source project and, separately, permission to create published projects, and either
			// refusal stops the publish.
			publishedProjectsService.checkCreatePermission(authCtx);
		}
		// publishedProjectKey is optional and is passed on as null when omitted; the publish
		// result is returned as JSON.
		writeJSON(resp, designBundlesService.publishBundle(projectKey, publishedProjectKey, bundleId, authCtx));
	}
}
