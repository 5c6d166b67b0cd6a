package com.daltetra.dip.futures;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps the last state of tasks under a name, with some context, after the tasks themselves are
 * forgotten.
 */
@Service
public class FutureHistoryService {
    private final Map<String, FutureHistoryItem> items = new ConcurrentHashMap<>();

    public static class FutureHistoryItem {
        public String name;
        public String jobId;
        public FutureResponse<?> lastResponse;
        public Map<String, Object> context = new HashMap<>();
    }

    public FutureHistoryItem getExactMatchOrNull(String name) {
        return items.get(name);
    }
}
