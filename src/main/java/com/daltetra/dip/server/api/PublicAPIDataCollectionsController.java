/*
 * Exposes REST endpoints under /publicapi/data-collections to list data collections and to create,
 * read, update and delete them. Other endpoints list, add and remove the datasets a collection
 * holds. Read handlers open a read transaction, resolve the caller's AuthCtx and check the
 * collection-level privilege (READ) before loading content. Mutating handlers resolve a DSSAuthCtx
 * before opening a write transaction as that logged-in user, then perform their checks inside it.
 * Create, update and dataset removal validate required fields with require before any
 * authentication or transaction. Several handlers build their response after the transaction
 * closes, from values captured inside it.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/data-collections")
public class PublicAPIDataCollectionsController extends PublicAPIControllerBase {
	@Autowired private MetaAuthService authService;
	@Autowired private TransactionService transactionService;
	/**
	 * Checks project-level privileges on the dataset's project when one is published. This is
	 * separate from the collection-level checks of dataCollectionPermissionsService.
	 */
	@Autowired private IPermissionsService projectPermissionsService;
	@Autowired private DataCollectionsService dataCollectionsService;
	@Autowired private DataCollectionPermissionsService dataCollectionPermissionsService;
	/**
	 * Used only by createDataCollection, which is marked AuditInline rather than AuditedCall and
	 * emits its own audit event.
	 */
	@Autowired private AuditTrailService auditTrailService;

	/**
	 * Returns each collection that listReadableUnsafe yields for the caller, wrapped in a
	 * ListItemWithDetails. The stream is collected before the read transaction closes, so the
	 * mapping runs while it is still open.
	 */
	@AuditedCall({"msgType", "data-collections-list"})
	@RequestMapping(value="/", method=RequestMethod.GET)
	@ResponseBody
	public List<UIDataCollection.ListItemWithDetails> listDataCollections(HttpServletRequest req) throws IOException, DKUSecurityException {
		try(Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			return dataCollectionsService.listReadableUnsafe(authCtx)
					.stream()
					.map(UIDataCollection.ListItemWithDetails::new)
					.collect(Collectors.toList());
		}
	}

	/**
	 * Writes its JSON reply straight to resp with status 201 and returns nothing. Callers
	 * authenticated with a project-scoped configurable API key are rejected, as are callers
	 * lacking mayCreateDataCollections. A supplied id must pass isValidDataCollectionId and must
	 * not match an existing collection. A blank id skips the format check.
	 */
	@AuditInline
	@RequestMapping(value="/", method=RequestMethod.POST)
	@ResponseBody
	public void createDataCollection(HttpServletRequest req, HttpServletResponse resp,
									 @RequestBody DataCollection.DataCollectionSettings settings) throws IOException, DKUSecurityException {
		require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");
		
		// The auth context is resolved before any transaction opens because
		// beginWriteAsLoggedInUser needs it. The cast requires the context to be a DSSAuthCtx.
		DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
		String createdId;
		try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			if(authCtx.getAuthSource() == AuthCtx.AuthSource.CONFIGURABLE_API_KEY_PROJECT || !authCtx.getPermissions().mayCreateDataCollections()) {
				throw new SecurityException("You may not create new data collections");
			}

			if(StringUtils.isNotBlank(settings.id) && !DataCollectionsService.isValidDataCollectionId(settings.id)) {
				throw new DKUControllerBase.MalformedRequestException("Field 'id' is invalid, expected 8 alphanumeric characters");
			}

			// A duplicate id is reported as a malformed request naming the id, rather than
			// replacing the existing collection.
			if(dataCollectionsService.getOrNullUnsafe(settings.id) != null) {
				throw new DKUControllerBase.MalformedRequestException(String.format("Data collection %s already exists", settings.id));
			}

			// The commit message and the response both use the id of the collection the service
			// actually created, not settings.id.
			createdId = dataCollectionsService.createDataCollection(authCtx, new DataCollection(settings)).id;
			// The status is set here, before the body is written after the try block, so the
			// client receives 201 together with the JSON.
			resp.setStatus(HttpServletResponse.SC_CREATED);
			t.commit("Created data collection " + createdId);
			// The audit event follows the commit, so it is reached only once the commit has
			// returned normally.
			auditTrailService.generic("data-collection-create").with("id", createdId).emit();
		}
		writeJSON(resp, new ResponseMessageWithId(createdId, String.format("Created data collection '%s'", createdId)));
	}

	/**
	 * Requires READ on the collection. The ADMIN test uses hasDataCollectionPrivileges, which
	 * yields a flag passed to the settings constructor rather than refusing the request. The :.+
	 * pattern lets the path variable capture the whole segment, dots included.
	 */
	@AuditedCall({"msgType", "data-collection-get-settings", "dataCollectionId", "${dataCollectionId}"})
	@RequestMapping(value="/{dataCollectionId:.+}", method=RequestMethod.GET)
	@ResponseBody
	public DataCollection.DataCollectionSettings getDataCollectionSettings(HttpServletRequest req, @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
		DataCollection dataCollection;
		boolean isCurrentUserAdmin;
		try(Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
			dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ);
			isCurrentUserAdmin = dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
		}
		return new DataCollection.DataCollectionSettings(dataCollection, isCurrentUserAdmin);
	}

	/**
	 * Acts as a full replacement. displayName, description, color, tags and permissions must all
	 * be present, with displayName and color non-blank, and the id always comes from the path.
	 * Requires ADMIN on the collection. Metadata and permissions are updated in that order and
	 * committed together in one write transaction, and the reply repeats the commit message.
	 */
	@AuditedCall({"msgType", "data-collection-update", "dataCollectionId", "${dataCollectionId}"})
	@RequestMapping(value="/{dataCollectionId:.+}", method=RequestMethod.PUT)
	@ResponseBody
	public ResponseMessage updateDataCollectionSettings(HttpServletRequest req, @PathVariable String dataCollectionId, @RequestBody DataCollection.DataCollectionSettings settings) throws DKUSecurityException, IOException {
		settings.id = dataCollectionId;
		require(StringUtils.isNotBlank(settings.displayName), "Required field 'displayName' is missing");
		require(settings.description != null, "Required field 'description' is missing");
		require(StringUtils.isNotBlank(settings.color), "Required field 'color' is missing");
		require(settings.tags != null, "Required field 'tags' is missing");
		require(settings.permissions != null, "Required field 'permissions' is missing");

		DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
		try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
			dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection,
					Privileges.DataCollectionLevelPrivilegeType.ADMIN);

			UIDataCollection.MetadataInfo metadataInfo = new UIDataCollection.MetadataInfo(settings.displayName, settings.description, settings.color, settings.tags);
			dataCollectionsService.updateMetadata(dataCollection, metadataInfo);
			dataCollectionsService.updatePermissions(dataCollection, settings.permissions);
			t.commit(String.format("Updated data collection '%s'", dataCollectionId));
		}

		return new ResponseMessage(String.format("Updated data collection '%s'", dataCollectionId));
	}

	/**
	 * Requires ADMIN on the collection. The lookup, the check and the deletion share one write
	 * transaction, so the deletion runs only after the check passes.
	 */
	@AuditedCall({"msgType", "data-collection-delete", "dataCollectionId", "${dataCollectionId}"})
	@RequestMapping(value="/{dataCollectionId:.+}", method=RequestMethod.DELETE)
	@ResponseBody
	public ResponseMessage deleteDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
		DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
		try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
			dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.ADMIN);
			dataCollectionsService.delete(dataCollection);
			t.commit("Deleted data collection " + dataCollectionId);
		}

		return new ResponseMessage(String.format("Deleted data collection '%s'", dataCollectionId));
	}

	/**
	 * Requires READ on the collection. The items come from getDataCollectionItemsFiltered for this
	 * caller, and only their refs are returned, mapped after the read transaction has closed.
	 */
	@AuditedCall({"msgType", "data-collection-get-items", "dataCollectionId", "${dataCollectionId}"})
	@RequestMapping(value="/{dataCollectionId}/objects", method=RequestMethod.GET)
	@ResponseBody
	public List<AbstractDataCollectionItemRef> getDataCollectionItems(HttpServletRequest req, @PathVariable String dataCollectionId) throws DKUSecurityException, IOException {
		List<AbstractDataCollectionItem> items;
		try(Transaction ignored = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			DataCollection dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
			dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.READ);
			items = dataCollectionsService.getDataCollectionItemsFiltered(authCtx, dataCollection);
		}

		return items.stream().map(AbstractDataCollectionItem::getRef).collect(Collectors.toList());
	}

	/**
	 * Only a DatasetRef is accepted, with non-null projectKey and id. Checks run in this order:
	 * the caller's global mayPublishToDataCollections permission, WRITE on the collection, then
	 * PUBLISH_TO_DATA_COLLECTIONS on the dataset's own project. The change is committed only when
	 * addDatasets reports a modification. Re-adding a dataset already present therefore returns a
	 * message while the transaction closes without a commit.
	 */
	@AuditedCall({"msgType", "data-collection-add-object", "dataCollectionId", "${dataCollectionId}", "itemRef", "${itemRef}"})
	@RequestMapping(value="/{dataCollectionId}/objects", method=RequestMethod.POST)
	@ResponseBody
	public ResponseMessage addObjectToDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId, @RequestBody AbstractDataCollectionItemRef itemRef) throws DKUSecurityException, IOException {
		DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
		String responseMessage;
		try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			if(!authCtx.getPermissions().mayPublishToDataCollections()) {
				throw new SecurityException("You may not publish objects to data collections");
			}
			DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
			dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.WRITE);
			// The pattern binding gives the typed datasetRef used below; any other ref type
			// becomes a malformed request naming the item.
			if (!(itemRef instanceof AbstractDataCollectionItemRef.DatasetRef datasetRef))
				throw new DKUControllerBase.MalformedRequestException(String.format("Unexpected type for item %s", itemRef));

			require(datasetRef.projectKey != null, "Required field 'projectKey' is missing from itemRef");
			require(datasetRef.id != null, "Required field 'id' is missing from itemRef");
			projectPermissionsService.checkProjectPrivileges(authCtx, datasetRef.projectKey, Privileges.ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS);

			boolean modified = dataCollectionsService.addDatasets(dataCollectionId, Collections.singletonList(new TaggableObjectsService.TaggableObjectRef(datasetRef.projectKey, ITaggingService.TaggableType.DATASET, datasetRef.id))).modified;
			// One string serves as both commit message and response body, with itemRef formatted
			// through its toString.
			responseMessage = String.format(modified ? "Added item %s to data collection '%s'" : "Item  %s is already in data collection '%s'", itemRef, dataCollectionId);
			if(modified) {
				t.commit(responseMessage);
			}
		}

		return new ResponseMessage(responseMessage);
	}

	/**
	 * Blank path variables are rejected before authentication. After WRITE on the collection, the
	 * collection must actually contain this dataset and the item must pass the visibility check
	 * before it is removed. The reply and the commit message both name projectKey.datasetName.
	 */
	@AuditedCall({"msgType", "data-collection-remove-dataset", "dataCollectionId", "${dataCollectionId}", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
	@RequestMapping(value="/{dataCollectionId}/objects/dataset/{projectKey}/{datasetName}", method=RequestMethod.DELETE)
	@ResponseBody
	public ResponseMessage removeDatasetFromDataCollection(HttpServletRequest req, @PathVariable String dataCollectionId, @PathVariable String projectKey, @PathVariable String datasetName) throws DKUSecurityException, IOException {
		require(StringUtils.isNotBlank(dataCollectionId), "Required field 'dataCollectionId' is missing");
		require(StringUtils.isNotBlank(projectKey), "Required field 'projectKey' is missing");
		require(StringUtils.isNotBlank(datasetName), "Required field 'datasetName' is missing");

		DSSAuthCtx authCtx = (DSSAuthCtx) authService.getTicketOrKey_NT(req);
		try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
			DataCollection dataCollection = dataCollectionsService.getMandatory(dataCollectionId);
			dataCollectionPermissionsService.checkDataCollectionPrivileges(authCtx, dataCollection, Privileges.DataCollectionLevelPrivilegeType.WRITE);

			// The ref is built only from the path's projectKey and datasetName, so the checks
			// below and the removal all target that exact dataset.
			AbstractDataCollectionItemRef.DatasetRef datasetRef = new AbstractDataCollectionItemRef.DatasetRef(projectKey, datasetName);
			dataCollectionPermissionsService.checkDataCollectionActuallyContainsItem(dataCollection, datasetRef);
			dataCollectionPermissionsService.checkItemVisibility(datasetRef);

			dataCollectionsService.removeItem(dataCollection, datasetRef);
			t.commit(String.format("Removed dataset '%s.%s' from data collection '%s'", projectKey, datasetName, dataCollectionId));
		}

		return new ResponseMessage(String.format("Removed dataset %s.%s from data collection '%s'", projectKey, datasetName, dataCollectionId));
	}

}
