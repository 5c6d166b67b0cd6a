package com.daltetra.dip.server.services;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The scenarios of projects, read in the thread's transaction, and their runs.
 */
@Service
public class ScenariosService {
    @Autowired private ReadOnlyJobsInternalDB jobsInternalDB;

    /** The project's scenarios, by id, with no permission check. */
    public List<Scenario> listUnsafe(String projectKey) {
        Transaction t = TransactionContext.retrieve();
        String dir = "projects/" + projectKey + "/scenarios";
        return t.listJsonNames(dir).stream()
                .map(n -> t.readObjectUnsafe(dir + "/" + n + ".json", Scenario.class)).filter(Objects::nonNull)
                .peek(s -> s.projectKey = projectKey).collect(Collectors.toList());
    }

    /** The scenario's latest runs, newest first, optionally leaving out those still running or without outcome. */
    public List<ScenarioRun> getLastRuns(Scenario scenario, int count, boolean onlyFinished, boolean includeWithoutOutcome) throws Exception {
        return jobsInternalDB.getLastScenarioRuns(scenario.projectKey, scenario.id, count).stream()
                .filter(r -> !onlyFinished || r.end != 0)
                .filter(r -> includeWithoutOutcome || r.outcome != null).collect(Collectors.toList());
    }
}
