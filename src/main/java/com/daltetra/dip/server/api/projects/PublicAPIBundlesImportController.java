/*
 * Exposes the public API endpoints that create a new project from a bundle, either uploaded as a
 * multipart file or read from an archive path on the server. Both handlers authenticate inside a
 * read transaction and require a caller that may create projects and is not a project-scoped
 * configurable API key. They then delegate creation to AutomationBundlesService after the
 * transaction closes. Each replies with the key of the created project and emits an
 * automation-project-create audit event only after success.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JF;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * The controller for /publicapi/projectsFromBundle/
 */
@Controller
@RequestMapping("/publicapi/projectsFromBundle")
public class PublicAPIBundlesImportController extends PublicAPIControllerBase {
	@Autowired
	private AutomationBundlesService automationBundlesService;

	@Autowired
	private MetaAuthService authService;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private AuditTrailService auditTrailService;

	@AuditInline
	@RequestMapping(value="/", method=RequestMethod.POST)
	public void createFromStream(
			HttpServletRequest req, HttpServletResponse resp,
			@RequestParam("file") MultipartFile filePart,
			@RequestParam(required=false) String projectFolderId,
			@RequestParam(required=false) String projectKey,
			@RequestParam(required=false, defaultValue="NONE") AbstractProjectDeploymentInfra.PermissionsPropagationPolicy permissionsPropagationPolicy
	) throws Exception {
		DSSAuthCtx authCtx = null;
		try (Transaction ignored = transactionService.beginRead()) {
			// The cast assumes the auth context is a DSSAuthCtx; any other kind fails with
			// ClassCastException before any check runs. No project-level check applies here
			// because the target project does not exist yet.
			authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
			// Two independent refusals: a project-scoped configurable API key is rejected whatever
			// its permissions, and any other caller must hold the project-creation permission.
			if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects()) {
				throw new SecurityException("You may not create new projects");
			}
		}

		// projectFolderId and projectKey are optional and may be null. The response reports the
		// key returned by the service rather than echoing the requested projectKey.
		String newProjectKey = automationBundlesService.createProjectUsingInitialBundleZipStream(authCtx, filePart.getInputStream(), projectFolderId, projectKey, permissionsPropagationPolicy);
		writeJSON(resp, JF.obj().with("projectKey", newProjectKey).get());
		// Records the upload's original file name and the propagation policy, which is NONE when
		// the request omits it. This is reached only if creation and the reply both succeeded.
		auditTrailService.generic("automation-project-create")
				.with("fileName", filePart.getOriginalFilename())
				.with("projectKey", newProjectKey)
				.with("permissionsPropagationPolicy", permissionsPropagationPolicy.toString())
				.emit();
	}

	/**
	 * @api-endpoint "POST /projectsFromBundle/fromArchive"
	 *
	 */
	@AuditInline
	@RequestMapping(value="/fromArchive", method=RequestMethod.POST)
	public void createFromArchive(
			HttpServletRequest req, HttpServletResponse resp,
			@RequestParam String archivePath,
			@RequestParam(required=false) String projectFolderId,
			@RequestParam(required=false) String projectKey,
			@RequestParam(required=false, defaultValue="NONE") AbstractProjectDeploymentInfra.PermissionsPropagationPolicy permissionsPropagationPolicy
	) throws Exception {
		DSSAuthCtx authCtx = null;
		try (Transaction ignored = transactionService.beginRead()) {
			authCtx = (DSSAuthCtx) authService.getTicketOrKey(req);
			if (authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateProjects()) {
				throw new SecurityException("You may not create new projects");
			}
		}

		// Same sequence as the upload variant, but the bundle is read from archivePath on the
		// server's filesystem. The fixed true argument matches the one the archive import for an
		// existing project passes.
		String newProjectKey = automationBundlesService.createProjectUsingInitialBundleArchive(authCtx, new File(archivePath), true, projectFolderId, projectKey, permissionsPropagationPolicy);
		writeJSON(resp, JF.obj().with("projectKey", newProjectKey).get());
		// Records the server path in place of an uploaded file name.
		auditTrailService.generic("automation-project-create")
				.with("archiveFilePath", archivePath)
				.with("projectKey", newProjectKey)
				.with("permissionsPropagationPolicy", permissionsPropagationPolicy.toString())
				.emit();
	}

}
