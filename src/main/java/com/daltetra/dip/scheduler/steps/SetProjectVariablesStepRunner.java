/*
 * Expands the string values of the step's JSON object against the current variables. It then
 * writes them into the project's standard variables inside one read-write transaction opened as
 * the run's user, committing once at the end. The expansion context is built before the
 * transaction, from the variables as they were. So a value cannot refer to another variable that
 * the same step sets.
 */
package com.daltetra.dip.scheduler.steps;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRun;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Scenario step that sets standard variables of the project, committed as the run's user; string
 * values may refer to the run's and the project's variables as {@code ${var}}.
 */
public class SetProjectVariablesStepRunner implements StepRunner {
    public static class SetProjectVariablesStepParams implements StepParams {
        /**
         * Keys are variable names and values any JSON: only string values are expanded, while
         * numbers, booleans, objects and arrays are stored as given.
         */
        public JsonObject variables = new JsonObject();
    }

    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "set_project_vars";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return SetProjectVariablesStepParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new SetProjectVariablesStepRunner(step.getParamsAs(SetProjectVariablesStepParams.class));
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private VariablesService variablesService;

    private final SetProjectVariablesStepParams params;

    public SetProjectVariablesStepRunner(SetProjectVariablesStepParams params) {
        this.params = params;
    }

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        ScenarioRun run = stepRun.getScenarioRun();
        // An empty or null object fails before any transaction is opened.
        if (params.variables == null || params.variables.size() == 0) throw new IllegalArgumentException("No variables to set");
        VariablesContext vc = new VariablesContext(List.of(variablesService.getForProject(run.projectKey).getAllVariablesTyped(), run.getVariables()));
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(run.getRunAsUser())) {
            // Read through the same transaction that writes and commits them below, so the change
            // is applied over the stored variables.
            VariablesService.ProjectVariables pv = VariablesService.readLocalUnresolvedProjectVariables(run.projectKey, t);
            for (Map.Entry<String, JsonElement> e : params.variables.entrySet()) {
                JsonElement v = e.getValue();
                // Example: with project variable env = "prod", the value "out_${env}" is stored as
                // "out_prod".
                if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()) v = new JsonPrimitive(vc.expandAllowUnresolved(v.getAsString()));
                // JsonObject.add replaces any standard variable of the same name and keeps all the
                // others.
                pv.standard.add(e.getKey(), v);
                // The report and the log show the value as stored, after expansion.
                reportItem.details.add(e.getKey(), v);
                stepRun.log("Set " + e.getKey() + " = " + v);
            }
            // Written once for all the step's variables, then committed with one message naming
            // the project and the scenario.
            VariablesService.writeLocalProjectVariables(run.projectKey, t, pv, false);
            t.commit("Set variables of project " + run.projectKey + " from scenario " + run.scenarioId);
        }
    }
}
