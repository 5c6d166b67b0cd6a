/*
 * Reads and writes data collections as JSON files under data-collections in the thread's
 * transaction, and publishes a change event after the transaction for every save and delete.
 * Methods named Unsafe check no permission; getMandatory, listReadableUnsafe and
 * getDataCollectionItemsFiltered check the caller's read rights. The constructor registers the
 * JSON item types before anything is read. Creation picks a free random id and makes the creator
 * an admin; adding items skips duplicates and writes only when something changed.
 */
package com.daltetra.dip.datacollections;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DataCollectionPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.DataCollectionChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;

/**
 * The data collections, stored as {@code config/data-collections/<id>.json}; read and written in the
 * thread's transaction.
 */
@Service
public class DataCollectionsService {
    static DKULogger logger = DKULogger.getLogger("dku.datacollections");

    private static final String DIR = "data-collections";

    @Autowired private DataCollectionPermissionsService dataCollectionPermissionsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private PubSubService pubSub;

    public DataCollectionsService() {
        // Runs before any collection is read, so the type field of stored items and refs maps to
        // their classes; registerJSON ignores repeat calls.
        AbstractDataCollectionItemRef.registerJSON();
    }

    /** What an addition changed. */
    public static class AddResult {
        public boolean modified;
    }

    public static boolean isValidDataCollectionId(String id) {
        // Exactly eight ASCII letters or digits, the shape of the random ids createDataCollection
        // draws; null is invalid.
        return id != null && id.matches("[A-Za-z0-9]{8}");
    }

    private static String path(String id) {
        // For id ab12CD34 the path is data-collections/ab12CD34.json.
        return DIR + "/" + id + ".json";
    }

    /** Saves the collection; the catalog hears of it, and of the items added or removed, once the transaction has committed. */
    private void save(DataCollection dataCollection, List<AbstractDataCollectionItem> impactedItems) {
        // Every save stamps the change time, metadata and permission changes included.
        dataCollection.lastModifiedOn = System.currentTimeMillis();
        TransactionContext.retrieveWrite().writeObject(path(dataCollection.id), dataCollection);
        // The event carries the items added or removed, an empty list for changes to settings
        // only.
        pubSub.publishAfterTransaction(new DataCollectionChangedEvent(dataCollection, TaggableObjectChangedEvent.ActionType.EDIT, impactedItems));
    }

    /** The collection; null if there is none with this id (or the id is blank). */
    public DataCollection getOrNullUnsafe(String id) {
        if (StringUtils.isBlank(id)) return null;
        DataCollection dc = TransactionContext.retrieve().readObjectUnsafe(path(id), DataCollection.class);
        // The id is set from the file name, so the id field in the stored JSON does not matter.
        if (dc != null) dc.id = id;
        return dc;
    }

    /** The collection; null if there is none or the id is not a valid one. */
    public DataCollection getOrNullNoThrowsUnsafe(String id) {
        // An invalid id returns null before any read, so a malformed id never reaches the path.
        return isValidDataCollectionId(id) ? getOrNullUnsafe(id) : null;
    }

    public DataCollection getMandatoryUnsafe(String id) {
        DataCollection dc = getOrNullUnsafe(id);
        if (dc == null) throw new NotFoundException("Data collection does not exist: " + id);
        return dc;
    }

    /** The collection, which the user of the thread's transaction must be allowed to read. */
    public DataCollection getMandatory(String id) {
        DataCollection dc = getMandatoryUnsafe(id);
        AuthCtx user = TransactionContext.retrieve().getUser();
        // With no user on the transaction the read check is skipped and the collection is
        // returned.
        if (user != null && !dataCollectionPermissionsService.hasDataCollectionPrivileges(user, dc, Privileges.DataCollectionLevelPrivilegeType.READ)) {
            throw new SecurityException("Action forbidden, you may not read data collection " + id);
        }
        return dc;
    }

    /** The collections the caller may read. */
    public List<DataCollection> listReadableUnsafe(AuthCtx authCtx) {
        // Lists every stored file name, reads each one, drops those that come back null and keeps
        // the ones the caller may read; the cost grows with the number of collections.
        return TransactionContext.retrieve().listJsonNames(DIR).stream().map(this::getOrNullUnsafe).filter(Objects::nonNull)
                .filter(dc -> dataCollectionPermissionsService.hasDataCollectionPrivileges(authCtx, dc, Privileges.DataCollectionLevelPrivilegeType.READ))
                .collect(Collectors.toList());
    }

    /** Stores the new collection, with a new id if it has none; a user that creates it becomes one of its admins. */
    public DataCollection createDataCollection(AuthCtx authCtx, DataCollection dataCollection) {
        // A caller-given id is kept as it is; only a blank one is replaced by an 8-character
        // random id, drawn again while it is taken.
        if (StringUtils.isBlank(dataCollection.id)) {
            do {
                dataCollection.id = RandomStringUtils.randomAlphanumeric(8);
            } while (getOrNullUnsafe(dataCollection.id) != null);
        }
        String login = authCtx.getAssociatedDSSUser();
        // Adds an admin entry for the creator only when the list has none for that user, skipping
        // null entries while checking; with no associated user, nothing is added.
        if (login != null && dataCollection.permissions.stream().noneMatch(p -> p != null && login.equals(p.user) && p.admin)) {
            dataCollection.permissions.add(BasePermissions.userAdmin(login));
        }
        dataCollection.createdBy = authCtx.getAssociatedDSSUserOrIdentifier();
        dataCollection.createdOn = System.currentTimeMillis();
        save(dataCollection, List.of());
        logger.info("Created data collection " + dataCollection.id);
        return dataCollection;
    }

    public void updateMetadata(DataCollection dataCollection, UIDataCollection.MetadataInfo metadata) {
        // All four fields are replaced, so a null in the metadata clears that field.
        dataCollection.displayName = metadata.displayName;
        dataCollection.description = metadata.description;
        dataCollection.color = metadata.color;
        dataCollection.tags = metadata.tags;
        save(dataCollection, List.of());
    }

    public void updatePermissions(DataCollection dataCollection, List<BasePermissions.PermissionItem> permissions) {
        // The given list replaces the old one wholesale.
        dataCollection.permissions = permissions;
        save(dataCollection, List.of());
    }

    public void delete(DataCollection dataCollection) {
        // The event lists every item the collection held as impacted.
        TransactionContext.retrieveWrite().delete(path(dataCollection.id));
        pubSub.publishAfterTransaction(new DataCollectionChangedEvent(dataCollection, TaggableObjectChangedEvent.ActionType.DELETE, dataCollection.items));
    }

    /** The items the caller may see (see {@link #isVisible}). */
    public List<AbstractDataCollectionItem> getDataCollectionItemsFiltered(AuthCtx authCtx, DataCollection dataCollection) {
        // Items keep their stored order; those the caller may not see are dropped.
        return dataCollection.items.stream().filter(i -> isVisible(authCtx, i.getRef())).collect(Collectors.toList());
    }

    /** Whether the dataset exists and the caller may read it, through its project's rights or as a dashboard reader the project authorizes. */
    public boolean isVisible(AuthCtx authCtx, AbstractDataCollectionItemRef ref) {
        // Anything other than a dataset ref, or a dataset that no longer exists, is not visible;
        // ds is bound only when the instanceof test holds.
        if (!(ref instanceof AbstractDataCollectionItemRef.DatasetRef ds) || datasetsDAO.getOrNullUnsafe(ds.projectKey, ds.id) == null) return false;
        return projectsService.hasPermissionRegardlessOfContext(authCtx, ds.projectKey, ITaggingService.TaggableType.DATASET, ds.id,
                SerializedProject.ReaderAuthorization.Mode.READ);
    }

    /** Adds the datasets not yet in the collection (404 for a dataset that does not exist). */
    public AddResult addDatasets(String id, List<TaggableObjectsService.TaggableObjectRef> datasets) {
        DataCollection dataCollection = getMandatoryUnsafe(id);
        AddResult ret = new AddResult();
        List<AbstractDataCollectionItem> added = new ArrayList<>();
        // The adder is the transaction's user; with none, items are recorded with a null addedBy.
        String who = TransactionContext.retrieve().getUser() == null ? null : TransactionContext.retrieve().getUser().getAssociatedDSSUserOrIdentifier();
        for (TaggableObjectsService.TaggableObjectRef ref : datasets) {
            // Checked per dataset inside the loop, so a missing one throws after earlier ones were
            // added in memory but before any save.
            if (datasetsDAO.getOrNullUnsafe(ref.projectKey, ref.id) == null) {
                throw new NotFoundException("Dataset does not exist: " + ref.projectKey + "." + ref.id);
            }
            AbstractDataCollectionItemRef.DatasetRef itemRef = new AbstractDataCollectionItemRef.DatasetRef(ref.projectKey, ref.id);
            // A dataset already in the collection is skipped; a duplicate within the request is
            // skipped too, since its first copy is already in items, so [P.a, P.a] adds one item.
            if (dataCollection.items.stream().anyMatch(i -> i.getRef().equals(itemRef))) continue;
            DataCollectionDataset item = new DataCollectionDataset(ref.projectKey, ref.id);
            item.addedBy = who;
            item.addedOn = System.currentTimeMillis();
            dataCollection.items.add(item);
            added.add(item);
            ret.modified = true;
        }
        // When every dataset was already there, nothing is written and no event is sent, and
        // modified stays false.
        if (ret.modified) save(dataCollection, added);
        return ret;
    }

    public void removeItem(DataCollection dataCollection, AbstractDataCollectionItemRef ref) {
        List<AbstractDataCollectionItem> removed = dataCollection.items.stream().filter(i -> i.getRef().equals(ref)).collect(Collectors.toList());
        // Every item equal to the ref goes, duplicates included; when none matches, nothing is
        // saved.
        if (dataCollection.items.removeAll(removed)) save(dataCollection, removed);
    }

    /** All the collections, with no permission check, and which hold each item. */
    public DataCollectionsByItem listByItemUnsafe() {
        // Reads every collection once and indexes them; none is filtered out by rights.
        return new DataCollectionsByItem(TransactionContext.retrieve().listJsonNames(DIR).stream().map(this::getOrNullUnsafe)
                .filter(Objects::nonNull).collect(Collectors.toList()));
    }

    /** The collections that hold the item, with no permission check. */
    public List<DataCollection> listForItemUnsafe(AbstractDataCollectionItemRef ref) {
        // Scans every collection on each call; for many lookups, listByItemUnsafe builds the index
        // once.
        return TransactionContext.retrieve().listJsonNames(DIR).stream().map(this::getOrNullUnsafe).filter(Objects::nonNull)
                .filter(dc -> dc.items.stream().anyMatch(i -> ref.equals(i.getRef()))).collect(Collectors.toList());
    }
}
