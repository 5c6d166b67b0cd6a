/*
 * Keeps in memory the last ScenarioThread registered for each project and scenario, so only runs
 * registered since this service was created are known, and a lookup returns null for any other
 * scenario.
 */
package com.daltetra.dip.server.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.scenarios.Scenario;

/**
 * The latest run of each scenario started since the server started, running or not.
 */
@Service
public class ScenarioRunsService {
    @Autowired private FutureService futureService;

    private final Map<String, ScenarioThread> latest = new ConcurrentHashMap<>();

    public void register(ScenarioThread thread) {
        // The key is projectKey.scenarioId, the same form the lookup builds from a Scenario; a new
        // run replaces the old one under that key.
        ScenarioThread old = latest.put(thread.getScenarioRun().projectKey + "." + thread.getScenarioRun().scenarioId, thread);
        // A run that is over is no longer a background task to list.
        if (old != null && old.isDone()) futureService.getUpdate(old.getJobId());
    }

    /** The scenario's latest run in this server, or null. */
    public ScenarioThread getMostRecentScenarioRun(Scenario scenario) {
        return latest.get(scenario.projectKey + "." + scenario.id);
    }
}
