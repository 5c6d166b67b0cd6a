/*
 * Spring service holding a concurrent map of drift results keyed by evaluation; clearCaches
 * empties it in one call, from any thread.
 */
package com.daltetra.dip.mec.drift;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Drift analyses of model evaluations, with their computed results cached by evaluation; the
 * computations come with the evaluation area, so none is cached yet.
 */
@Service
public class DriftService {
    private final Map<String, Object> resultsCache = new ConcurrentHashMap<>();

    public void clearCaches() {
        resultsCache.clear();
    }
}
