/*
 * Stores named snapshots of background tasks, keyed by name, so a later register under the same
 * name replaces the earlier one. Reads go through refresh, which polls FutureService only while
 * the last known state is still running. Because that service forgets a task once it hands out a
 * finished state, the stored copy then becomes the only record of the result.
 */
package com.daltetra.dip.futures;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.common.server.SerializedError;

/**
 * Keeps the last state of tasks under a name, with some context, after the tasks themselves are
 * forgotten. A registered task's state is brought up to date each time it is read: once it is done
 * its result (or its error, in {@code storedError}) stays here until the item is removed.
 */
@Service
public class FutureHistoryService {
    private final Map<String, FutureHistoryItem> items = new ConcurrentHashMap<>();

    @Autowired private FutureService futureService;

    public static class FutureHistoryItem {
        public String name;
        public String jobId;
        public FutureResponse<?> lastResponse;
        public SerializedError storedError;
        public Map<String, Object> context = new HashMap<>();
    }

    /** Keeps the task under the name, with the context given as key, value, key, value... */
    public void register(String name, FutureResponse<?> fr, String[] context) {
        FutureHistoryItem item = new FutureHistoryItem();
        item.name = name;
        item.jobId = fr.jobId;
        item.lastResponse = fr;
        if (!fr.alive) item.storedError = fr.error;
        // Pairs are read two at a time, and an odd trailing key has no value and is dropped: three
        // entries keep only the first pair.
        for (int i = 0; i + 1 < context.length; i += 2) {
            item.context.put(context[i], context[i + 1]);
        }
        items.put(name, item);
    }

    public FutureHistoryItem getExactMatchOrNull(String name) {
        FutureHistoryItem item = items.get(name);
        if (item != null) refresh(item);
        return item;
    }

    /** The items whose name starts with the prefix, by name. */
    public List<FutureHistoryItem> getAllByPrefix(String prefix) {
        List<FutureHistoryItem> ret = new ArrayList<>();
        for (FutureHistoryItem item : items.values()) {
            if (item.name.startsWith(prefix)) {
                refresh(item);
                ret.add(item);
            }
        }
        // Sorted after filtering because the map has no order.
        ret.sort(Comparator.comparing(i -> i.name));
        return ret;
    }

    public void removeWithPrefix(String prefix) {
        items.keySet().removeIf(name -> name.startsWith(prefix));
    }

    /**
     * Synchronized on the service so two readers never poll and overwrite the same item at once.
     */
    private synchronized void refresh(FutureHistoryItem item) {
        if (item.lastResponse != null && !item.lastResponse.alive) return;
        FutureResponse<?> fr = futureService.getUpdate(item.jobId);
        // Null means the id is no longer known, so the last stored state is kept.
        if (fr == null) return;
        item.lastResponse = fr;
        if (!fr.alive) item.storedError = fr.error;
    }
}
