/*
 * Exposes the public API endpoints for bundles imported into a project: list them, import one from
 * a server-side archive path or an uploaded file, preload or activate one, check whether
 * activation can proceed, and delete one. Every handler follows the same order: it opens a read
 * transaction, resolves the caller's AuthCtx from the request, requires ADMIN on the project,
 * closes the transaction, and only then hands the work to AutomationBundlesService. Activation and
 * preload start a FutureResponse and either return it at once or wait on it through FutureService,
 * depending on the request's async option. The two import handlers emit their own audit event
 * after success, while the other handlers carry AuditedCall annotations.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.AbstractBundleService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.BundleActivator;
import com.daltetra.dip.projects.importexport.BundlePreloader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JF;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * The controller for /publicapi/projects/<projectKey>/bundles/imported/
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/bundles")
public class PublicAPIBundlesCreationController extends PublicAPIControllerBase {
	/**
	 * Performs every bundle operation for this controller; the handlers only authorize the caller,
	 * pick arguments and shape the reply.
	 */
	@Autowired
	private AutomationBundlesService automationBundlesService;

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private IPermissionsService permissionsService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private FutureService futureService;

	@Autowired
	private AuditTrailService auditTrailService;

	@AuditedCall({"msgType", "automation-bundles-list", "projectKey", "${projectKey}"})
	@RequestMapping(value="/imported", method=RequestMethod.GET)
	public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
		// The read transaction covers only the caller lookup and the ADMIN check, and
		// try-with-resources closes it before the listing is built. The check's result is not
		// used, so a refusal can only surface as an exception, which skips everything after it.
		try (Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
		}
		writeJSON(resp, automationBundlesService.listImported(projectKey));
	}

	/** 
	 * @api-endpoint "POST /projects/{projectKey}/bundles/imported/actions/importFromArchive"
	 * 
	 * @api-field "String archivePath / archive path The path to the Bundle file on this Linux server"
	 * @api-param "allowProjectKeyMismatch / boolean / Indicate whether to allow the import even if the project key is different from the exported project key"
	 * 
	 * @api-permissions "ADMIN on the project"
	 * 
	 */	
	@AuditInline
	@RequestMapping(value="/imported/actions/importFromArchive", method=RequestMethod.POST)
	public void importFromArchive(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey,
			@RequestParam String archivePath,
			@RequestParam(required=false, defaultValue="false") boolean allowProjectKeyMismatch) throws Exception {
		// Declared outside the try block so the import below can still use it after the
		// transaction has closed.
		AuthCtx authCtx = null;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
		}
		// archivePath is opened as a File on this server's own filesystem, so no upload is
		// involved. allowProjectKeyMismatch is forwarded exactly as received and is false when the
		// caller omits it.
		String bundleId = automationBundlesService.importBundleArchive(authCtx, projectKey, new File(archivePath), true, allowProjectKeyMismatch);
		writeJSON(resp, JF.obj().with("projectKey", projectKey).with("bundleId", bundleId).get());
		// Reached only after the import returned and the JSON reply was written, so an import that
		// throws leaves no automation-bundle-import audit record.
		auditTrailService.generic("automation-bundle-import").with("projectKey", projectKey).with("bundleId", bundleId).emit();
	}


	@AuditInline
	@RequestMapping(value="/imported/actions/importFromStream", method=RequestMethod.POST)
	public void importFromStream(HttpServletRequest req, HttpServletResponse resp,
														   @PathVariable String projectKey,
														   @RequestParam("file") MultipartFile filePart,
														   @RequestParam(required=false, defaultValue="false") boolean allowProjectKeyMismatch) throws Exception {
		// Same authorization sequence as the archive import; only the source of the bundle
		// differs.
		AuthCtx authCtx = null;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
		}

		// The multipart part sent under the parameter name "file" is handed over as an
		// InputStream. The reply and the audit event match the archive import, so clients see the
		// same JSON shape, projectKey plus bundleId, for both routes.
		String bundleId = automationBundlesService.importBundleZipStream(authCtx, projectKey, filePart.getInputStream(), allowProjectKeyMismatch);
		writeJSON(resp, JF.obj().with("projectKey", projectKey).with("bundleId", bundleId).get());
		auditTrailService.generic("automation-bundle-import").with("projectKey", projectKey).with("bundleId", bundleId).emit();
	}

	/** 
	 * @api-endpoint "POST /projects/{projectKey}/bundles/imported/{bundleId}/actions/activate"
	 * 
	 * @api-permissions "ADMIN on the project"
	 * 
	 */	
	@AuditedCall({"msgType", "automation-bundle-activate", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/imported/{bundleId}/actions/activate", method=RequestMethod.POST)
	@ResponseBody
	public FutureResponse<BundleActivator.BundleActivationReport> activateBundle(HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String bundleId,
			@RequestBody(required = false) AbstractBundleService.BundleActivationOptions activationOptions) throws Exception {
		AuthCtx authCtx = null;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
		}
		// When the request body is absent it is replaced with default-constructed options, so the
		// async field read below always exists. An empty-body request therefore waits or not
		// according to whatever default that class gives async.
		if(activationOptions == null) activationOptions = new AbstractBundleService.BundleActivationOptions();
		// Starts the activation and returns a FutureResponse tracking it; the work has not
		// necessarily finished when this returns.
		FutureResponse<BundleActivator.BundleActivationReport> fr = automationBundlesService.startActivateBundle_NT(authCtx, projectKey, bundleId, activationOptions);

		// With async set, the caller receives the in-progress FutureResponse and must follow it up
		// later. Otherwise the request thread blocks in waitForFinalResponse and returns the final
		// response carrying the BundleActivationReport.
		if(activationOptions.async) {
			return fr;
		} else {
			return futureService.waitForFinalResponse(fr);
		}
	}

	/** 
	 * @api-endpoint "POST /projects/{projectKey}/bundles/imported/{bundleId}/actions/preload"
	 * 
	 * @api-permissions "ADMIN on the project"
	 * 
	 */
	@AuditedCall({"msgType", "automation-bundle-preload", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/imported/{bundleId}/actions/preload", method=RequestMethod.POST)
	@ResponseBody
	public FutureResponse<BundlePreloader.BundlePreloadingReport> preloadBundle(HttpServletRequest req, HttpServletResponse resp,
																@PathVariable String projectKey,
																@PathVariable String bundleId,
																@RequestBody(required = false) AbstractBundleService.BundlePreloadOptions preloadOptions) throws Exception {
		AuthCtx authCtx = null;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
		}
		// As with activation, a missing body becomes default options.
		if(preloadOptions == null) preloadOptions = new AbstractBundleService.BundlePreloadOptions();
		// Only the async flag of the preload options is consulted; the options object itself is
		// not passed to the preload call.
		FutureResponse<BundlePreloader.BundlePreloadingReport> fr = automationBundlesService.startPreloadBundle_NT(authCtx, projectKey, bundleId);

		// Same choice as for activation: return the future at once, or block until its final
		// response.
		if(preloadOptions.async) {
			return fr;
		} else {
			return futureService.waitForFinalResponse(fr);
		}
	}


	/**
	 * @api-endpoint "GET /projects/{projectKey}/bundles/imported/{bundleId}/actions/activate-check"
	 *
	 * @api-permissions "ADMIN on the project"
	 *
	 */
	@AuditedCall({"msgType", "automation-bundle-activate-check", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/imported/{bundleId}/actions/activate-check", method=RequestMethod.GET)
	public void checkBundleActivation(
			HttpServletRequest req, HttpServletResponse resp,
			@PathVariable String projectKey,
			@PathVariable String bundleId
	) throws Exception {
		// Has no initializer; Java still accepts its use after the block because every normal exit
		// from the try assigns it.
		AuthCtx authCtx;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
		}
		// The check's result is written directly as JSON with no future involved, so this call
		// completes within the request.
		writeJSON(resp, automationBundlesService.checkBundleActivation(authCtx, projectKey, bundleId, false));
	}


/** 
	 * @api-endpoint "DELETE /projects/{projectKey}/bundles/imported/{bundleId}"
	 * 
	 * @api-permissions "ADMIN on the project"
	 * 
	 */	
	@AuditedCall({"msgType", "automation-bundle-delete", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
	@RequestMapping(value="/imported/{bundleId}", method=RequestMethod.DELETE)
	public void deleteBundle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String bundleId) throws Exception {
		try (Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.ADMIN});
		}
		// Unlike the other actions, the deletion is called without the caller's AuthCtx. The reply
		// is a plain message echoing the bundle id rather than JSON.
		automationBundlesService.deleteBundle(projectKey, bundleId);
		writeMessage(resp, "Deleted bundle " + bundleId);
	}

}
