package com.daltetra.dip.dataflow.streaming;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * One run of a continuous sync recipe: appends the messages of its input streaming endpoint to its output
 * dataset as they come, one row per message, until the stream ends or the run is aborted. The columns are
 * the dataset's; a dataset without columns takes the endpoint's schema, else the fields of the first message.
 * Answers the number of rows written.
 */
public class ContinuousSyncRunner extends SimpleFutureThread<Long> {
    @Autowired private TransactionService transactionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService saveService;
    @Autowired private DatasetDeletionService deletionService;
    @Autowired private StreamingEndpointService streamingEndpointService;

    private final String projectKey;
    private final String recipeId;
    /** The id of the last message written, kept by the activity from one run to the next. */
    private final AtomicReference<String> lastMessageId;
    private volatile Closeable stream;
    private final List<String[]> pending = new ArrayList<>();
    private Dataset output;
    private long rows;

    public ContinuousSyncRunner(AuthCtx authCtx, String projectKey, String recipeId, AtomicReference<String> lastMessageId) {
        super(authCtx, "csync-" + projectKey + "." + recipeId);
        this.projectKey = projectKey;
        this.recipeId = recipeId;
        this.lastMessageId = lastMessageId;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public FuturePayload getPayload() {
        FuturePayload payload = FuturePayload.newSimple("continuousActivity", "Continuous sync " + projectKey + "." + recipeId);
        payload.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, recipeId, recipeId, "RECIPE"));
        return payload;
    }

    /** Also closes the stream, whose reading an interrupt alone does not end. */
    @Override
    public void interrupt() {
        super.interrupt();
        Closeable s = stream;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // Closing is all that is asked
            }
        }
    }

    @Override
    protected Long compute() throws Exception {
        StreamingEndpoint se;
        try (Transaction t = transactionService.beginRead()) {
            SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeId);
            if (recipe.getFlatInputs().size() != 1 || recipe.getFlatOutputs().size() != 1) {
                throw ErrorContext.iaef("A continuous sync reads one streaming endpoint and writes one dataset");
            }
            AnyLoc in = AnyLoc.resolveSmart(projectKey, recipe.getFlatInputs().get(0).ref);
            AnyLoc out = AnyLoc.resolveSmart(projectKey, recipe.getFlatOutputs().get(0).ref);
            se = streamingEndpointsDAO.getMandatoryUnsafe(in.projectKey, in.localId);
            output = datasetAccessService.getMandatoryUnsafe(out.projectKey, out.localId);
        }
        if (columns().isEmpty() && se.schema != null && se.schema.getColumns() != null && !se.schema.getColumns().isEmpty()) {
            saveSchema(se.schema);
        }
        streamingEndpointService.consume_NT(authCtx, se, "dip-csync-" + projectKey + "." + recipeId, lastMessageId.get(), s -> {
            stream = s;
            if (isInterrupted()) interrupt();
        }, this::onMessage);
        return rows;
    }

    private List<String> columns() {
        Schema s = output.getSchema();
        return s == null || s.getColumns() == null ? List.of() : s.getColumns().stream().map(c -> c.name).toList();
    }

    private void onMessage(String id, String message, boolean morePending) throws Exception {
        if (message != null) {
            JsonElement json;
            try {
                json = JsonParser.parseString(message);
            } catch (JsonParseException e) {
                json = new JsonPrimitive(message);
            }
            if (columns().isEmpty()) saveSchema(StreamingEndpointService.detectSchema(List.of(json), false));
            List<String> columns = columns();
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++) {
                JsonElement v = json.isJsonObject() ? json.getAsJsonObject().get(columns.get(i)) : "message".equals(columns.get(i)) ? json : null;
                row[i] = v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
            }
            pending.add(row);
        }
        if (!morePending || pending.size() >= 1000) {
            if (!pending.isEmpty()) {
                try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, output); DatasetHandler.RowWriter w = h.write(true)) {
                    for (String[] row : pending) w.write(row);
                }
                rows += pending.size();
                pending.clear();
                deletionService.clearCache_NT(output);
            }
            if (id != null) lastMessageId.set(id);
        }
    }

    private void saveSchema(Schema schema) {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            Dataset ds = datasetAccessService.getMandatoryUnsafe(output.projectKey, output.name);
            ds.setSchema(schema);
            saveService.save(ds.projectKey, ds.name, ds.serialize(), authCtx);
            t.commit("Schema of " + ds.getFullName() + " from the messages of continuous sync " + recipeId);
            output = ds;
        }
    }
}
