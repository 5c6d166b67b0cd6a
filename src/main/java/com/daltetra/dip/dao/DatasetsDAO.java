/*
 * Reads and writes dataset settings as JSON, one file per dataset, through the thread's current
 * transaction. Every read goes through getOrNullUnsafe, which rejects unusable names and takes the
 * project key and name from the location. The many getMandatory overloads only adapt locations and
 * turn null into NotFoundException. Writes use the thread's write transaction and announce the
 * change with an event published only after that transaction commits.
 */
package com.daltetra.dip.dao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;

/**
 * The datasets of projects, stored as {@code config/projects/<KEY>/datasets/<name>.json}; read and
 * written in the thread's transaction, with no permission check.
 */
@Service
public class DatasetsDAO {
    @Autowired private PubSubService pubSub;

    /**
     * Example: project P and dataset d give projects/P/datasets/d.json; the name is not checked
     * here.
     */
    public static String path(String projectKey, String name) {
        return dir(projectKey) + "/" + name + ".json";
    }

    static String dir(String projectKey) {
        return "projects/" + projectKey + "/datasets";
    }

    public List<SerializedDataset> listUnsafe(String projectKey) {
        Transaction t = TransactionContext.retrieve();
        // Files that read as null, and names that getOrNullUnsafe rejects, are dropped rather than
        // failing the list.
        return t.listJsonNames(dir(projectKey)).stream()
                .map(n -> getOrNullUnsafe(projectKey, n)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public Dataset getOrNullUnsafe(String projectKey, String name) {
        // A name that is null or contains "/" or ".." gives null without any read.
        if (name == null || name.contains("/") || name.contains("..")) return null;
        Dataset d = TransactionContext.retrieve().readObjectUnsafe(path(projectKey, name), Dataset.class);
        if (d != null) {
            // The key and name come from the location, not from the file's contents.
            d.projectKey = projectKey;
            d.name = name;
        }
        return d;
    }

    /** The dataset at the location, or null, in the thread's transaction. */
    public Dataset getOrNull(DatasetLocUtils.DatasetLoc loc) {
        return getOrNullUnsafe(loc.getProjectKey(), loc.getName());
    }

    public Dataset getOrNullUnsafe(AnyLoc loc) {
        return getOrNullUnsafe(loc.projectKey, loc.localId);
    }

    public boolean datasetExistsCaseInsensitive(String projectKey, String name) {
        // Example: an existing Sales.json makes "sales" count as present.
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).stream().anyMatch(n -> n.equalsIgnoreCase(name));
    }

    /** Saves the dataset; the catalog hears of it once the transaction has committed. */
    public void save(SerializedDataset sd) {
        RWTransaction t = TransactionContext.retrieveWrite();
        // The existence test must come before the write, or every save would be reported as an
        // edit.
        ActionType action = t.exists(path(sd.projectKey, sd.name)) ? ActionType.EDIT : ActionType.CREATE;
        t.writeObject(path(sd.projectKey, sd.name), sd);
        // The event carries no user.
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET, sd.projectKey, sd.name, (AuthCtx) null, action));
    }

    public void delete(String projectKey, String name) {
        // The DELETE event is published whether or not the file existed.
        TransactionContext.retrieveWrite().delete(path(projectKey, name));
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.DATASET, projectKey, name, (AuthCtx) null, ActionType.DELETE));
    }

    public Dataset getMandatoryUnsafe(String projectKey, String name) {
        Dataset d = getOrNullUnsafe(projectKey, name);
        // The message names the dataset as PROJECT.name.
        if (d == null) throw new NotFoundException("Dataset does not exist: " + projectKey + "." + name);
        return d;
    }

    /** The stored settings of the dataset at the location; 404 when there is none. */
    public SerializedDataset getMandatory(DatasetLocUtils.DatasetLoc loc) {
        return getMandatoryUnsafe(loc.getProjectKey(), loc.getName()).serialize();
    }

    /** The stored settings of the dataset, for an update in the thread's write transaction; 404 when there is none. */
    public SerializedDataset getMandatory(AnyLoc loc) {
        // Goes through the (String, String) overload, so it asks for the write transaction as
        // well.
        return getMandatory(loc.getProjectKey(), loc.getId()).serialize();
    }

    /** The dataset, for an update in the thread's write transaction. */
    public Dataset getMandatory(String projectKey, String name) {
        // The returned transaction is not kept; the read goes on in getOrNullUnsafe through the
        // thread's transaction.
        TransactionContext.retrieveWrite();
        return getMandatoryUnsafe(projectKey, name);
    }

    public Dataset getMandatoryUnsafe(DatasetLocUtils.DatasetLoc loc) {
        return getMandatoryUnsafe(loc.getProjectKey(), loc.getName());
    }

    public Dataset getMandatoryUnsafe(AnyLoc loc) {
        return getMandatoryUnsafe(loc.getProjectKey(), loc.getId());
    }

    /** The number of datasets of the project, from the names of their files alone. */
    public int approximateCount(String projectKey) {
        // Counts file names, so it also counts entries that would fail to read.
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).size();
    }
}
