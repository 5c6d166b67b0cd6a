/*
 * Serves meanings from an in-memory map loaded lazily through MeaningsDAO, and writes through the
 * DAO. Each write schedules a cache drop and a change event for after its transaction commits.
 * cached() loads outside the lock and keeps the result only if no invalidation happened meanwhile.
 * When the cache is empty, a read needs a transaction bound to the thread.
 */
package com.daltetra.dip.meanings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.meanings.model.UserDefinedMeaning;
import com.daltetra.dip.server.notifications.backend.MeaningChangedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;

/**
 * The user-defined meanings, read through a cache of the stored ones. Writers call
 * {@link #invalidateCache()} once their transaction has committed.
 */
@Service
public class MeaningsService {
    @Autowired private MeaningsDAO meaningsDAO;
    @Autowired private PubSubService pubSub;

    /**
     * Null means not loaded; it is read and changed only under this object's monitor, together
     * with cacheGeneration.
     */
    private Map<String, UserDefinedMeaning> cache;
    /**
     * Counts invalidations, so a load can tell whether one happened while it ran.
     */
    private long cacheGeneration;

    /** The meanings, by id, from the cache (loaded in the thread's transaction when empty). */
    public List<UserDefinedMeaning> listUserDefinedUnsafe() {
        // A new list is returned on each call, but the meaning objects in it are the cached ones.
        return new ArrayList<>(cached().values());
    }

    /** The meaning; null if there is none with this id. */
    public UserDefinedMeaning getUnsafe(String id) {
        return cached().get(id);
    }

    /** Writes a new meaning in the thread's write transaction; its id must be a free, valid file name. */
    public void create(UserDefinedMeaning udm) {
        // The first character may not be '.' or '-'. Example: "phone_fr" and "a.b-c" pass, while
        // ".x" and "a b" are refused, which keeps the id a plain file name under meanings/.
        if (udm.id == null || !udm.id.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*")) {
            throw new IllegalArgumentException("Invalid meaning id '" + udm.id + "': use letters, digits, '_', '-' and '.'");
        }
        // The check reads the store, not the cache.
        if (meaningsDAO.getOrNullUnsafe(udm.id) != null) {
            throw new IllegalArgumentException("Meaning '" + udm.id + "' already exists");
        }
        meaningsDAO.save(udm);
        publishSaved(udm.id);
        logger.info("Created meaning " + udm.id);
    }

    /** Writes the meaning over the stored one, in the thread's write transaction. */
    public void save(UserDefinedMeaning udm) {
        // Unlike create, this checks neither the id nor whether the meaning already exists.
        meaningsDAO.save(udm);
        publishSaved(udm.id);
    }

    /** Once the transaction has committed, drops the cache and tells the listeners (the catalog) of the saved meaning. */
    private void publishSaved(String id) {
        // Dropping the cache only after commit stops a reader from reloading and keeping the state
        // from before the write.
        TransactionContext.retrieveWrite().afterCommit(this::invalidateCache);
        pubSub.publishAfterTransaction(new MeaningChangedEvent(id, MeaningChangedEvent.MeaningActionType.MEANING_SAVE));
    }

    /** Drops the cache; the next read loads the meanings again. */
    public synchronized void invalidateCache() {
        cache = null;
        cacheGeneration++;
    }

    private Map<String, UserDefinedMeaning> cached() {
        long generation;
        synchronized (this) {
            // Fast path: a loaded cache is returned without touching the store.
            if (cache != null) return cache;
            // The generation is noted before loading, so the check after the load can see an
            // invalidation that happened during it.
            generation = cacheGeneration;
        }
        Map<String, UserDefinedMeaning> loaded = new LinkedHashMap<>();
        // The load runs outside the lock, so other readers are not blocked while the files are
        // read; the LinkedHashMap keeps the DAO's order. Example: thread A notes generation 3 and
        // starts loading, thread B invalidates and the generation becomes 4, so A returns its load
        // without keeping it.
        for (UserDefinedMeaning udm : meaningsDAO.listUnsafe()) loaded.put(udm.id, udm);
        synchronized (this) {
            // A load that overlapped an invalidation may have read the old state: it is used once, not kept.
            if (generation == cacheGeneration) cache = loaded;
        }
        // The loaded map is returned even when it was not kept as the cache.
        return loaded;
    }

    static DKULogger logger = DKULogger.getLogger("dku.meanings");
}
