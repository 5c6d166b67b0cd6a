/*
 * Reads and writes one kind of JSON object in per-project folders through the thread's
 * transaction: reads use TransactionContext.retrieve() and writes use retrieveWrite(). After every
 * read, the subclass's locate stamps the object with the project key and id taken from its path.
 * On save, getLoc gives the path back. Save and delete also publish a change event for taggable
 * objects, sent once the transaction has committed.
 */
package com.daltetra.dip.dao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;

/**
 * Objects of one kind in projects, stored as {@code config/projects/<KEY>/<folder>/<id>.json}; read
 * and written in the thread's transaction, with no permission check.
 */
public abstract class ProjectObjectsDAO<T> {
    private final String folder;
    /**
     * Used only in the not-found message, e.g. "Recipe does not exist: P.r1".
     */
    private final String kind;
    /**
     * The class that each JSON file is read into.
     */
    private final Class<T> clazz;

    protected ProjectObjectsDAO(String folder, String kind, Class<T> clazz) {
        this.folder = folder;
        this.kind = kind;
        this.clazz = clazz;
    }

    /** Sets the project key and id that the file's place gives. */
    protected abstract void locate(T object, String projectKey, String id);

    protected abstract AnyLoc getLoc(T object);

    public String dir(String projectKey) {
        return "projects/" + projectKey + "/" + folder;
    }

    public String path(String projectKey, String id) {
        return dir(projectKey) + "/" + id + ".json";
    }

    /**
     * Reads each listed name in turn and drops the ones whose read came back null.
     */
    public List<T> listUnsafe(String projectKey) {
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).stream()
                .map(n -> getOrNullUnsafe(projectKey, n)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public List<T> list(String projectKey) {
        return listUnsafe(projectKey);
    }

    /**
     * Approximate because it counts file names without reading them, so entries that list would
     * drop are still counted.
     */
    public int approximateCount(String projectKey) {
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).size();
    }

    public T getOrNullUnsafe(String projectKey, String id) {
        // Rejects ids containing "/" or "..", so that a path cannot leave the folder. For example,
        // "../x" returns null just as a missing object would.
        if (id == null || id.contains("/") || id.contains("..")) return null;
        T o = TransactionContext.retrieve().readObjectUnsafe(path(projectKey, id), clazz);
        if (o != null) locate(o, projectKey, id);
        return o;
    }

    /** The object or null; read as the thread's transaction allows, like {@link #list}. */
    public T getOrNull(String projectKey, String id) {
        return getOrNullUnsafe(projectKey, id);
    }

    public T getOrNullUnsafe(AnyLoc loc) {
        return getOrNullUnsafe(loc.projectKey, loc.localId);
    }

    public boolean exists(String projectKey, String id) {
        return getOrNullUnsafe(projectKey, id) != null;
    }

    public T getMandatoryUnsafe(String projectKey, String id) {
        T o = getOrNullUnsafe(projectKey, id);
        if (o == null) throw new NotFoundException(kind + " does not exist: " + projectKey + "." + id);
        return o;
    }

    public T getMandatoryUnsafe(AnyLoc loc) {
        return getMandatoryUnsafe(loc.projectKey, loc.localId);
    }

    /** The object, in the thread's transaction (read or write). */
    public T getMandatory(String projectKey, String id) {
        TransactionContext.retrieve();
        return getMandatoryUnsafe(projectKey, id);
    }

    public T getMandatory(AnyLoc loc) {
        return getMandatory(loc.projectKey, loc.localId);
    }

    /**
     * Existence is checked before the write, because afterwards the path would always exist and
     * every save would report EDIT.
     */
    public void save(T object) {
        AnyLoc loc = getLoc(object);
        RWTransaction t = TransactionContext.retrieveWrite();
        boolean created = !t.exists(path(loc.projectKey, loc.localId));
        t.writeObject(path(loc.projectKey, loc.localId), object);
        publishChange(object, loc.projectKey, loc.localId, created ? ActionType.CREATE : ActionType.EDIT);
    }

    public void delete(String projectKey, String id) {
        // Read before deleting so the event can carry the object's taggable type. If nothing was
        // there, the delete still runs but no event is published.
        T o = getOrNullUnsafe(projectKey, id);
        TransactionContext.retrieveWrite().delete(path(projectKey, id));
        if (o != null) publishChange(o, projectKey, id, ActionType.DELETE);
    }

    /** Tells the listeners (the catalog) of a change to a taggable object, once the transaction has committed. */
    private void publishChange(T object, String projectKey, String id, ActionType action) {
        // Only taggable objects produce an event; the event carries a null AuthCtx.
        if (object instanceof TaggableObject to) {
            SpringUtils.getBean(PubSubService.class).publishAfterTransaction(new TaggableObjectChangedEvent(to.getTaggableType(), projectKey, id, (AuthCtx) null, action));
        }
    }
}
