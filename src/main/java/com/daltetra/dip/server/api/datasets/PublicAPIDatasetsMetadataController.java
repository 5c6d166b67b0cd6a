/*
 * Exposes REST endpoints on a project's datasets for reading and replacing their metadata
 * (checklists, description, tags, custom fields) and schema, and for generating AI descriptions.
 * Each handler resolves the dataset location, checks a dataset-level privilege and loads the
 * dataset inside a transaction, then builds the response after that transaction has closed. Reads
 * use a read transaction. The two PUT handlers validate the body first, then open a write
 * transaction as the logged-in user, save the serialized dataset and commit. Table comments and AI
 * generation run after the transaction ends.
 */
package com.daltetra.dip.server.api.datasets;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.aiexplanations.dataset.AIDatasetExplanationService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.ObjectCompleteMetadata;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.DatasetLevelPrivilegeType;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDescriptionsService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.SQLCommentService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@SuppressWarnings("synthetic-access")
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/datasets")
public class PublicAPIDatasetsMetadataController extends PublicAPIControllerBase {

	@Autowired
	private MetaAuthService authService;
	@Autowired
	private IPermissionsService permissionsService;
	@Autowired
	private DatasetAccessService datasetAccessService;
	@Autowired
	private DatasetSaveService saveService;
	@Autowired protected TransactionService transactionService;
	@Autowired
	private SQLCommentService sqlCommentService;
	@Autowired
	private AIDatasetExplanationService aiDatasetExplanationService;
	@Autowired
	private FutureService futureService;
	@Autowired
	private DatasetDescriptionsService datasetDescriptionsService;

    @AuditedCall(value ={"msgType", "dataset-read-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/metadata", method = RequestMethod.GET)
    public void getMetadata(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
    	Dataset dataset;
    	try (Transaction t = transactionService.beginRead()) {
    		AuthCtx authCtx = authService.getTicketOrKey(req);
    		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
    		permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_METADATA);
    		dataset = datasetAccessService.getMandatoryUnsafe(projectKey, datasetName);
    	}
		ObjectCompleteMetadata ocm = new ObjectCompleteMetadata();
		ocm.checklists = dataset.getModel().checklists;
		ocm.description = dataset.getDescription();
		// Tags are returned as a set, so duplicate tags in the model collapse and their order is
		// not kept; putMetadata turns them back into a list.
		ocm.tags = Sets.newHashSet(dataset.getModel().tags);
		ocm.custom = dataset.getModel().customMeta;
		writeJSON(resp, ocm);
    }

    @AuditedCall(value ={"msgType", "dataset-save-meta", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/metadata", method = RequestMethod.PUT)
    public void putMetadata(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
    	ObjectCompleteMetadata ocm = getRequestBodyAs(req, ObjectCompleteMetadata.class);
    	// Checklists, tags and custom metadata must all be present, but description is not
    	// checked, so a null description is stored as null and replaces the existing one.
    	require(ocm.checklists != null, "checklists are missing");
    	require(ocm.tags != null, "tags are missing");
    	require(ocm.custom != null, "custom metadata are missing");

    	// The auth context is needed before the write transaction opens, because the transaction
    	// is begun as that user.
    	AuthCtx authCtx = authService.getTicketOrKey_NT(req);
		String oldDescription = null;

    	Dataset dataset;
    	try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
    		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
    		permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.WRITE_METADATA);
    		dataset = datasetAccessService.getMandatory(projectKey, datasetName);

    		dataset.getModel().checklists = ocm.checklists;
			// The previous description is kept so that the check after the commit can tell whether
			// it changed.
			oldDescription = dataset.getModel().description;
    		dataset.getModel().description = ocm.description;
    		dataset.getModel().tags = Lists.newArrayList(ocm.tags);
    		dataset.getModel().customMeta = ocm.custom;

			// Saves as the transaction's user, then commits; the commit is skipped if any earlier
			// step in this block throws.
			saveService.save(projectKey, datasetName, dataset.serialize(), t.getUser());
    		t.commit("Updated metadata for " + dataset.getFullName());
    	}
		// Objects.equals treats two nulls as equal, so resubmitting the same text, or null over an
		// already null description, leaves the table comment alone, while changing "a" to "b" or
		// to null updates it.
		if (!Objects.equals(ocm.description, oldDescription)) { // Only update the table/columns descriptions if the metadata description has changed
			// Runs after the commit and outside any transaction, using the updated in-memory
			// dataset.
			sqlCommentService.addCommentToTable(dataset.serialize(), ocm.description, authCtx);
		}

		writeMessage(resp, "updated metadata for " + dataset.getFullName());
    }

    @AuditedCall(value ={"msgType", "dataset-read-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/schema", method = RequestMethod.GET)
    public void getSchema(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
		Dataset dataset;
		try (Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
			permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.READ_SCHEMA);
			dataset = datasetAccessService.getMandatory(projectKey, datasetName);
		}
		// The schema is read from the dataset after the read transaction has closed and is
		// returned as it is.
		Schema schema = dataset.getSchema();
		writeJSON(resp, schema);
    }

    @AuditedCall(value ={"msgType", "dataset-save-schema", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping(value = "/{datasetName}/schema", method = RequestMethod.PUT)
    public void setSchema(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String datasetName) throws Exception {
    	Schema schema = getRequestBodyAs(req, Schema.class);
    	// Every column must carry a name and a type before any transaction starts; an empty
    	// columns array passes these checks.
    	require(schema.getColumns() != null, "The columns[] array is mandatory");
    	for (SchemaColumn col : schema.getColumns()) {
    		require(col.getName() != null, "column name is missing");
    		require(col.getType() != null, "column type is missing or invalid");
    	}

    	AuthCtx authCtx = authService.getTicketOrKey_NT(req);
    	InfoMessages messages = null;
    	try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
    		DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
    		permissionsService.checkDatasetPrivileges(authCtx, loc, DatasetLevelPrivilegeType.WRITE_SCHEMA);
    		Dataset dataset = datasetAccessService.getMandatory(projectKey, datasetName);

    		// The dataset may report InfoMessages about the submitted schema; these become the
    		// response body.
    		messages = dataset.fixupSchemaPerDatasetConstraint(authCtx, schema);

    		// Every schema saved through this endpoint is flagged as user-modified.
    		schema.userModified = true;

    		dataset.setSchema(schema);
			// The saving user comes from the write transaction context opened above.
			AuthCtx u = TransactionContext.retrieveWrite().getUser();
			saveService.save(projectKey, datasetName, dataset.serialize(), u);
    		t.commit("Saved dataset schema for '" + dataset.getFullName());
    	}

    	writeJSON(resp, messages);
    }

	@AuditedCall(value = {
		"msgType", "generate-ai-description",
		"projectKey", "${projectKey}",
		"datasetName", "${datasetName}"
	})
	@RequestMapping(value = "/{datasetName}/generate-ai-description", method = RequestMethod.POST)
	public void generateAiDescription(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey,
		@PathVariable String datasetName,
		@RequestParam(defaultValue = "english") String language,
		@RequestParam(defaultValue = "false") boolean saveDescription
	) throws Exception {
		Dataset dataset;
		AuthCtx authCtx;
		try (Transaction t = transactionService.beginRead()) {
			authCtx = authService.getTicketOrKey(req);
			DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
			// A dataset whose resolved location lies in a project other than the one in the path
			// is rejected.
			boolean isLocal = loc.getProjectKey().equals(projectKey);
			if (!isLocal) {
				throw new IllegalStateException("Generate Dataset Metadata not available for foreign datasets");
			}
			DatasetLevelPrivilegeType[] requiredPrivileges;
			// Saving the generated text needs both write privileges; only viewing it needs the
			// matching read pair.
			if (saveDescription) {
				requiredPrivileges = new DatasetLevelPrivilegeType[] {DatasetLevelPrivilegeType.WRITE_METADATA,
					DatasetLevelPrivilegeType.WRITE_SCHEMA};
			} else {
				requiredPrivileges = new DatasetLevelPrivilegeType[] {DatasetLevelPrivilegeType.READ_METADATA,
					DatasetLevelPrivilegeType.READ_SCHEMA};
			}
			permissionsService.checkDatasetPrivileges(authCtx, loc, requiredPrivileges);
			dataset = datasetAccessService.getMandatory(projectKey, datasetName);
		}

		JsonObject explanationOptions = new JsonObject();
		explanationOptions.addProperty("language", language);
		// The options are a JSON object holding only the language, for example
		// {"language":"english"} by default.
		FutureResponse<AIDatasetExplanationService.ExplainDatasetFrontendResponse> fr = aiDatasetExplanationService.startExplainingDataset(authCtx, dataset, explanationOptions.toString(), false);
		// Blocks until the future has its final response, so the HTTP call returns only once
		// generation is finished.
		fr = futureService.waitForFinalResponse(fr);
		// A failed result is turned into an ApplicativeException carrying the service's reason.
		if (!fr.result.ok) {
			throw new ApplicativeException("Exception while generating dataset metadata", fr.result.reason);
		}
		String aiShortDesc = fr.result.shortDesc;
		String aiLongDesc = fr.result.longDesc;
		JsonElement aiColDesc = fr.result.colDesc;

		// Column descriptions are parsed into a map from column name to text for saving; the
		// response below still sends the original JSON element.
		Map<String, String> serializedColDesc = JSON.parse(aiColDesc, new TypeToken<Map<String, String>>() {});

		if (saveDescription) {
			// Saving happens after generation and outside any transaction opened here; without
			// saveDescription the result is only returned.
			datasetDescriptionsService.setDatasetDescriptionsAndColumnDescriptions(authCtx, projectKey, datasetName, aiShortDesc, aiLongDesc, serializedColDesc);
		}

		// In the response, description holds the long text, shortDesc the short one, and schema
		// the column descriptions.
		Map<String, Object> descriptions = new HashMap<>();
		descriptions.put("description", aiLongDesc);
		descriptions.put("shortDesc", aiShortDesc);
		descriptions.put("schema", aiColDesc);
		writeJSON(resp, descriptions);
	}

    static DKULogger logger = DKULogger.getLogger("dip.api.datasets");
}
