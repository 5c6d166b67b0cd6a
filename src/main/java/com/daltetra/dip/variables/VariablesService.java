/*
 * Stores instance-wide and per-project variables and builds a VariablesContext for a project by
 * layering instance, then standard, then local variables. The static read and write helpers take
 * an explicit transaction, while getInstanceVariables reads through the transaction bound to the
 * current thread, so callers open or reuse one first. Missing files and missing sections read as
 * empty objects, so the resolved context always has three layers.
 */
package com.daltetra.dip.variables;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

/**
 * Variables: the instance's, in {@code config/variables.json}, and each project's, in
 * {@code config/projects/<KEY>/variables.json} ({@code standard} ones, and {@code local} ones that
 * stay on this instance). A project resolves instance, then standard, then local variables.
 */
@Service
public class VariablesService {
    @Autowired private TransactionService transactionService;

    static final String INSTANCE_FILE = "variables.json";

    /**
     * Gson-bound shape of a project's variables file; either section may come back null from a
     * file that lacks it, which the reader replaces.
     */
    public static class ProjectVariables {
        public JsonObject standard = new JsonObject();
        public JsonObject local = new JsonObject();
    }

    static String path(String projectKey) {
        return "projects/" + projectKey + "/variables.json";
    }

    /** The project's variables as stored, unresolved; empty ones when none are stored. */
    public static ProjectVariables readLocalUnresolvedProjectVariables(String projectKey, Transaction t) {
        ProjectVariables pv = t.readObjectUnsafe(path(projectKey), ProjectVariables.class);
        if (pv == null) pv = new ProjectVariables();
        if (pv.standard == null) pv.standard = new JsonObject();
        if (pv.local == null) pv.local = new JsonObject();
        return pv;
    }

    /** Writes the project's variables; with commit, commits the transaction too. */
    public static void writeLocalProjectVariables(String projectKey, RWTransaction t, ProjectVariables pv, boolean commit) {
        // Rejecting a null section keeps the stored file in the same two-section shape that
        // readers expect.
        if (pv.standard == null || pv.local == null) throw new IllegalArgumentException("Both 'standard' and 'local' variables are required");
        t.writeObject(path(projectKey), pv);
        if (commit) t.commit("Updated variables of project " + projectKey);
    }

    /** The instance's variables, read in the thread's transaction. */
    public JsonObject getInstanceVariables() {
        // An absent instance file reads as an empty set of variables rather than null.
        JsonObject o = TransactionContext.retrieve().readObjectUnsafe(INSTANCE_FILE, JsonObject.class);
        return o == null ? new JsonObject() : o;
    }

    /** The project's resolved variables, read in the thread's transaction or in one of their own. */
    public VariablesContext getForProject(String projectKey) {
        // Instance variables are read inside this try, so a transaction is open on the thread
        // while they are read.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            ProjectVariables pv = readLocalUnresolvedProjectVariables(projectKey, t);
            // The list order makes local override standard, and standard override instance; for
            // example, a key set to 1 in the instance file and 2 in local resolves to 2.
            return new VariablesContext(List.of(getInstanceVariables(), pv.standard, pv.local));
        }
    }

    /** The instance's variables, for expanding what a user gives outside any project. */
    public Map<String, String> getForGlobalAndUserLogin(AuthCtx authCtx) {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            // Only instance variables are layered here, with no project layers.
            return new VariablesContext(List.of(getInstanceVariables())).getAllVariables();
        }
    }
}
