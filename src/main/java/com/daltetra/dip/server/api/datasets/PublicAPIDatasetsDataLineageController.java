/*
 * Serves a GET endpoint that returns the column-level lineage of one dataset column as JSON. The
 * handler first rejects a non-positive maxDatasetCount. Then, inside a read transaction, it gets
 * the caller's auth context and requires the READ_CONF privilege on the project. Only after that
 * transaction closes does it ask DataLineageService for the graph, keeping just its set of column
 * relations for the response.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.datalineage.ColumnRelation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.DataLineageService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings("synthetic-access")
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets/{datasetName}")
public class PublicAPIDatasetsDataLineageController extends PublicAPIControllerBase {

	@Autowired
	private DataLineageService dataLineageService;
	@Autowired
	protected TransactionService transactionService;
	@Autowired
	private MetaAuthService authService;
	@Autowired
	private IPermissionsService permissionsService;

	/**
	 * maxDatasetCount is optional; when it is absent, null is passed unchanged to the lineage
	 * service.
	 */
	@AuditedCall(value = {
			"msgType", "data-lineage-get-column-lineage",
			"projectKey", "${projectKey}",
			"datasetName", "${datasetName}",
			"columnName", "${columnName}",
			"maxDatasetCount", "${maxDatasetCount}"
	})
	@RequestMapping(value = "/column-lineage", method = RequestMethod.GET)
	public void getColumnLineage(final HttpServletRequest req, final HttpServletResponse resp,
			@PathVariable String projectKey, @PathVariable String datasetName, @RequestParam String columnName,
			@RequestParam(required = false) Integer maxDatasetCount) throws Exception {
		// Validation.
		if (maxDatasetCount != null && maxDatasetCount <= 0) {
			// Zero or negative caps are rejected before any transaction is opened:
			// maxDatasetCount=0 fails here, while an omitted value passes.
			throw new IllegalArgumentException("Invalid value, maxDatasetCount must be a positive integer.");
		}

		// Check permissions.
		AuthCtx authCtx;
		// The auth context is assigned inside the try so it outlives the transaction, because the
		// lineage lookup below uses it after the read transaction has closed.
		try (final Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			// A missing privilege throws here, so the lineage service is never reached.
			permissionsService.checkProjectPrivileges(authCtx,
				projectKey,
				Privileges.ProjectLevelPrivilegeType.READ_CONF
			);
		}

		// Perform the action.
		Set<ColumnRelation> columnRelations = dataLineageService.getGraphNodes_NT(
			authCtx,
			projectKey,
			projectKey,
			datasetName,
			columnName,
			maxDatasetCount
		).columnRelations;

		// Return the results to the client.
		writeJSON(resp, columnRelations);
	}

}
