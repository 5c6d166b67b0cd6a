/*
 * Implements the row-lookup tool type: its settings name a dataset and the columns to match, and
 * each column becomes a required string argument in the LLM's input schema. The runner reads the
 * dataset definition in a short read transaction. It then streams rows through a dataset handler,
 * keeping those where every lookup column equals its argument ignoring case, and stops once
 * maxRows rows are kept. Each kept row is returned, under rows, as an object holding all of its
 * columns.
 */
package com.daltetra.dip.agents.tools;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Looks up rows of a dataset ({@code params.datasetRef}): those whose {@code params.lookupColumns} equal
 * (ignoring case) the values of the input, at most {@code params.maxRows} (10), with all their columns.
 */
public class DatasetRowLookupTool extends AgentToolMeta {
    /**
     * Used when params has no maxRows.
     */
    static final int DEFAULT_MAX_ROWS = 10;

    @Override
    public String getType() {
        return "DatasetRowLookup";
    }

    @Override
    protected String getDefaultDescription(AgentTool tool) {
        // With datasetRef sales and lookupColumns [id, region], the text reads "Looks up the rows
        // of dataset sales by id, region".
        return "Looks up the rows of dataset " + param(tool, "datasetRef") + " by " + String.join(", ", lookupColumns(tool));
    }

    @Override
    protected JsonObject getInputSchema(AgentTool tool) {
        // Schema properties follow the lookupColumns order, and all are required.
        return stringsSchema(lookupColumns(tool).toArray(new String[0]));
    }

    private static List<String> lookupColumns(AgentTool tool) {
        List<String> ret = new ArrayList<>();
        if (tool.params != null && tool.params.has("lookupColumns")) {
            // A missing lookupColumns gives an empty list; getAsJsonArray fails if the value is
            // not an array.
            tool.params.getAsJsonArray("lookupColumns").forEach(e -> ret.add(e.getAsString()));
        }
        return ret;
    }

    @Override
    public void validate(AgentTool tool) {
        requireParam(tool, "datasetRef");
        // With no lookup columns, the match loop below would accept every row, so an empty or
        // absent list is rejected.
        if (lookupColumns(tool).isEmpty()) throw new IllegalArgumentException("Agent tool of type " + tool.type + " needs 'params.lookupColumns'");
    }

    @Override
    public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws DKUSecurityException {
        // The ref is resolved with the tool's project as context, as the runner resolves it, so
        // the check covers the dataset that is later read.
        SpringUtils.getBean(ProjectsService.class).failIfNoDatasetReadUseAccess(authCtx, AnyLoc.resolveSmart(tool.projectKey, requireParam(tool, "datasetRef")), tool.projectKey);
    }

    @Override
    public AgentToolRunner buildRunner(AuthCtx authCtx, String contextProjectKey, AgentTool tool) {
        return new AgentToolRunner() {
            @Override
            public AgentToolOutput run(AgentToolInput input) throws Exception {
                // Resolved from the tool's own project; the runner does not use contextProjectKey.
                AnyLoc loc = AnyLoc.resolveSmart(tool.projectKey, requireParam(tool, "datasetRef"));
                Dataset dataset;
                // The transaction spans only loading the dataset definition, and the rows are read
                // after it closes.
                try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                    dataset = SpringUtils.getBean(DatasetsDAO.class).getMandatoryUnsafe(loc.projectKey, loc.localId);
                }
                List<String> keys = lookupColumns(tool);
                List<String> values = new ArrayList<>();
                // Every lookup column must be present in the input; a missing one throws before
                // any row is read.
                for (String k : keys) values.add(getString(input, k));
                // With maxRows 3 the scan stops after three matches; without it, after 10.
                int maxRows = tool.params.has("maxRows") ? tool.params.get("maxRows").getAsInt() : DEFAULT_MAX_ROWS;
                JsonArray rows = new JsonArray();
                try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset); DatasetHandler.RowReader reader = handler.read(null)) {
                    List<String> columns = reader.columns();
                    // Maps each lookup column to its index among the reader's columns; -1 marks an
                    // absent column, which the check below reports by name.
                    int[] idx = keys.stream().mapToInt(columns::indexOf).toArray();
                    for (int i = 0; i < idx.length; i++) {
                        if (idx[i] < 0) throw new IllegalArgumentException("Dataset " + loc.getFullName() + " has no column " + keys.get(i));
                    }
                    // The loop ends at the end of the data or once maxRows rows are kept, so rows
                    // past the limit are never read.
                    for (String[] row = reader.next(); row != null && rows.size() < maxRows; row = reader.next()) {
                        boolean match = true;
                        // Stops at the first mismatch; a null cell never matches, because
                        // equalsIgnoreCase returns false for null.
                        for (int i = 0; i < idx.length && match; i++) match = values.get(i).equalsIgnoreCase(row[idx[i]]);
                        if (!match) continue;
                        JsonObject r = new JsonObject();
                        // Every column of the row is copied by name, not just the lookup columns.
                        for (int c = 0; c < columns.size(); c++) r.addProperty(columns.get(c), row[c]);
                        rows.add(r);
                    }
                }
                JsonObject output = new JsonObject();
                output.add("rows", rows);
                AgentToolOutput out = new AgentToolOutput();
                out.output = output;
                return out;
            }
        };
    }
}
