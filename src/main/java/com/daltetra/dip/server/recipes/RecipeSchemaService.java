/*
 * Works out what a recipe's output schemas should be and, separately, writes a chosen schema onto
 * an output. checkRecipe reads all it needs from the config inside one read transaction, and only
 * after closing it asks the database for a SQL query's columns. It then compares each output's
 * current columns with the computed ones. updateComputableOutputSchemaForRecipe saves the new
 * schema inside the caller's write transaction and hands back a callable for the slow work on the
 * data, which the caller must run only after that transaction has closed. The service keeps no
 * state between calls.
 */
package com.daltetra.dip.server.recipes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeInput;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.sampling.SamplingRecipeMeta;
import com.daltetra.dip.dataflow.exec.sort.SortRecipeMeta;
import com.daltetra.dip.dataflow.exec.split.SplitRecipeMeta;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.exec.sync.SyncRecipeMeta;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.recipes.RecipeSaveService.RecipeSchemaUpdatedWarnings;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.gson.JsonObject;

/**
 * The schemas a recipe's output datasets should have, compared with the ones they have: for the types
 * that keep the columns of their input (sync, sort, sampling, split) the input's schema; for a SQL query
 * recipe, the columns of its query as the output's database describes them.
 */
@Service
public class RecipeSchemaService {
    static DKULogger logger = DKULogger.getLogger("dku.recipes.schema");

    @Autowired private TransactionService transactionService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetSaveService datasetSaveService;

    /**
     * Recipe types whose outputs take exactly the columns of their first input, compared by type
     * string.
     */
    private static final Set<String> COLUMNS_PRESERVING_TYPES = Set.of(SyncRecipeMeta.META.getType(),
            SortRecipeMeta.META.getType(), SamplingRecipeMeta.META.getType(), SplitRecipeMeta.META.getType());

    /** One output's schema change; its fields are those the output schema update takes back. */
    public static class ComputableSchemaChange {
        /**
         * checkRecipe only produces dataset changes, and the schema update rejects any other kind.
         */
        public FCType computableType = FCType.DATASET;
        /** The output's reference in the recipe. */
        public String computableId;
        public Schema oldSchema;
        public Schema newSchema;
        /**
         * True when the columns differ in count, order, name or type, as sameColumns decides.
         */
        public boolean isDifferent;
        /** Set for a SQL output whose columns change: its table is dropped and created again. */
        public boolean dropAndRecreate;
        /**
         * Stays false unless recipeUpdateOptions sets it.
         */
        public boolean synchronizeMetastore;
    }

    /**
     * When checkRecipe returns early, computed stays false, computables stays empty and messages
     * holds the reason.
     */
    public static class RecipeSchemaCheckResult {
        public String projectKey;
        public String recipeName;
        /** False when the output schemas of the recipe's type are not computed here. */
        public boolean computed;
        public List<ComputableSchemaChange> computables = new ArrayList<>();
        public InfoMessages messages = new InfoMessages();

        /**
         * Without includeUnchanged only differing outputs are listed, so then this is true exactly
         * when computables is not empty.
         */
        public boolean anyDifferent() {
            return computables.stream().anyMatch(c -> c.isDifferent);
        }
    }

    /**
     * Computes what the outputs' schemas should be. {@code includeUnchanged} also lists the outputs whose
     * schema is already right. {@code recipeUpdateOptions} may force {@code dropAndRecreate} and
     * {@code synchronizeMetastore} on the changes. Reads the config in its own read transaction (nested in
     * the thread's one, if any), and reaches databases outside it.
     */
    public RecipeSchemaCheckResult checkRecipe(AuthCtx authCtx, String projectKey, String recipeName, boolean includeUnchanged,
                                               JsonObject recipeUpdateOptions) throws DKUSecurityException {
        RecipeSchemaCheckResult result = new RecipeSchemaCheckResult();
        result.projectKey = projectKey;
        result.recipeName = recipeName;
        SerializedRecipe recipe;
        String payload;
        Schema inputSchema = null;
        // These three lists run in parallel: the same index gives an output dataset, its reference
        // in the recipe and whether it is on a SQL connection.
        List<Dataset> outputs = new ArrayList<>();
        List<String> outputRefs = new ArrayList<>();
        List<Boolean> sqlOutputs = new ArrayList<>();
        AbstractSQLConnection queryConnection = null;
        // Every early return below still closes this read transaction, because it is opened by
        // try-with-resources.
        try (Transaction t = transactionService.beginRead()) {
            recipe = recipesDAO.getMandatoryUnsafe(projectKey, recipeName);
            payload = recipesDAO.getPayloadOrNull(projectKey, recipeName);
            RecipeRegistry.getMeta(recipe);
            for (RecipeOutput output : recipe.getFlatOutputs()) {
                // Outputs whose dataset cannot be found are skipped with no message, so they are
                // neither checked nor counted.
                Dataset ds = datasetsDAO.getOrNullUnsafe(AnyLoc.resolveSmart(projectKey, output.ref));
                if (ds != null) {
                    outputs.add(ds);
                    outputRefs.add(output.ref);
                    // Whether an output is on SQL is worked out now, while the config can still be
                    // read, and is used later for the default of dropAndRecreate.
                    sqlOutputs.add(isSQLDataset(ds));
                }
            }
            if (COLUMNS_PRESERVING_TYPES.contains(recipe.type)) {
                List<RecipeInput> inputs = recipe.getFlatInputs();
                // Only the first input is used; a recipe with no inputs, or whose first input is
                // missing, fails the check.
                Dataset input = inputs.isEmpty() ? null : datasetsDAO.getOrNullUnsafe(AnyLoc.resolveSmart(projectKey, inputs.get(0).ref));
                if (input == null) {
                    result.messages.withFatalV(RecipeCodes.ERR_RECIPE_INPUT_NOT_FOUND, "Recipe %s has no input dataset", recipe.getFullId());
                    return result;
                }
                inputSchema = schemaOf(input);
            } else if (SQLQueryRecipeMeta.META.getType().equals(recipe.type)) {
                // outputs holds only the datasets that were found, so a query recipe whose one
                // output is missing also fails here.
                if (outputs.size() != 1) {
                    result.messages.withFatalV(RecipeCodes.ERR_RECIPE_OUTPUT_NOT_FOUND, "Recipe %s needs one output dataset", recipe.getFullId());
                    return result;
                }
                // The connection is resolved with the caller's rights while the config is open,
                // but the query itself runs after the transaction closes.
                queryConnection = getSQLConnection(authCtx, outputs.get(0));
            } else {
                // For any other type, only a warning is returned and computed stays false.
                result.messages.withWarningV(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA, "Output schemas of %s recipes are not computed", recipe.type);
                return result;
            }
        }

        // queryConnection is set only on the SQL query branch; the input-copying types already set
        // inputSchema above.
        if (queryConnection != null) {
            if (StringUtils.isBlank(payload)) {
                result.messages.withFatalV(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA, "Recipe %s has no query", recipe.getFullId());
                return result;
            }
            try {
                // Runs outside the read transaction, because it opens a database connection and
                // may execute the query.
                inputSchema = getQuerySchema_NT(authCtx, projectKey, queryConnection, payload);
            } catch (SQLException e) {
                logger.warn("Cannot get the columns of the query of " + recipe.getFullId(), e);
                result.messages.withFatalV(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA, "Query of %s failed: %s", recipe.getFullId(), ExceptionUtils.getMessageWithCauses(e));
                return result;
            }
        }

        // From here on inputSchema is never null: every branch either set it or returned.
        result.computed = true;
        for (int i = 0; i < outputs.size(); i++) {
            Dataset output = outputs.get(i);
            ComputableSchemaChange change = new ComputableSchemaChange();
            change.computableId = outputRefs.get(i);
            change.oldSchema = schemaOf(output);
            change.newSchema = new Schema();
            // Each output gets its own list, so changing one change's new schema does not touch
            // the input's schema or the other outputs.
            change.newSchema.columns = new ArrayList<>(inputSchema.getColumns());
            change.isDifferent = !sameColumns(change.oldSchema.getColumns(), change.newSchema.getColumns());
            // By default a table is dropped only when the columns change and the output is on SQL:
            // a SQL output going from (a, b) to (a, b, c) gets true, while a non-SQL output never
            // does.
            change.dropAndRecreate = change.isDifferent && sqlOutputs.get(i);
            // A value in the options overrides that default for every output, including unchanged
            // and non-SQL ones.
            if (recipeUpdateOptions != null && recipeUpdateOptions.has("dropAndRecreate")) {
                change.dropAndRecreate = recipeUpdateOptions.get("dropAndRecreate").getAsBoolean();
            }
            if (recipeUpdateOptions != null && recipeUpdateOptions.has("synchronizeMetastore")) {
                change.synchronizeMetastore = recipeUpdateOptions.get("synchronizeMetastore").getAsBoolean();
            }
            if (change.isDifferent) {
                result.messages.withWarningV(RecipeCodes.WARN_RECIPE_SCHEMA_UPDATE_NEEDED, "Schema of %s differs from what recipe %s writes", change.computableId, recipe.getFullId());
            }
            // Options are applied before this filter, so unchanged outputs listed through
            // includeUnchanged carry them as well.
            if (change.isDifferent || includeUnchanged) result.computables.add(change);
        }
        return result;
    }

    /**
     * Sets the schema of a recipe's output, in the thread's write transaction. The returned callable, to be
     * called once the transaction is closed, drops and creates again the output's data when asked, and
     * answers the warnings (added to {@code warnings} when one is given).
     */
    public Callable<RecipeSchemaUpdatedWarnings> updateComputableOutputSchemaForRecipe(AuthCtx authCtx, String projectKey, FCType computableType,
                                                                                     AnyLoc loc, Schema newSchema, boolean dropAndRecreate,
                                                                                     boolean synchronizeMetastore, RecipeSchemaUpdatedWarnings warnings) {
        // Looks up the thread's write transaction before anything is changed; the returned value
        // is not kept.
        TransactionContext.retrieveWrite();
        if (computableType != FCType.DATASET) {
            throw ErrorContext.iaef("Cannot update the schema of %s: only datasets have a schema here", computableType);
        }
        if (newSchema == null || newSchema.columns == null) throw ErrorContext.iae("New schema has no columns");
        // The dataset is found through loc, which may name another project; projectKey is used
        // only in the log line.
        Dataset ds = datasetsDAO.getMandatory(loc.projectKey, loc.localId);
        ds.setSchema(newSchema);
        datasetSaveService.save(loc.projectKey, loc.localId, ds, authCtx);
        logger.info("Schema of " + loc.getFullName() + " updated from a recipe of project " + projectKey);

        // When the caller passes a warnings object, the same object is filled and returned, so the
        // warnings of several outputs collect in one place.
        RecipeSchemaUpdatedWarnings ret = warnings == null ? new RecipeSchemaUpdatedWarnings() : warnings;
        // Nothing is synchronized here; asking for it only adds this warning.
        if (synchronizeMetastore) {
            ret.messages.withWarningV(RecipeCodes.WARN_RECIPE_METASTORE_NOT_SYNCHRONIZED, "No Hive metastore is set up, %s was not synchronized", loc.getFullName());
        }
        // The callable captures the saved dataset and ret; each call repeats the drop and recreate
        // when dropAndRecreate is set.
        return () -> {
            if (dropAndRecreate) {
                try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, ds)) {
                    // The data is cleared first and then the slow post-create steps rebuild the
                    // storage, which now follows the new schema.
                    handler.clearData();
                    handler.executeSlowPostCreateOperations_NT();
                } catch (Exception e) {
                    logger.warn("Cannot drop and recreate " + loc.getFullName(), e);
                    ret.messages.withWarningV(RecipeCodes.ERR_RECIPE_CANNOT_CHECK_SCHEMA, "Cannot drop and recreate %s: %s", loc.getFullName(), ExceptionUtils.getMessageWithCauses(e));
                }
            }
            return ret;
        };
    }

    /**
     * Never returns null or a schema with null columns, so a dataset that has no schema compares
     * as having zero columns.
     */
    private static Schema schemaOf(Dataset ds) {
        Schema schema = ds.getSchema();
        if (schema == null) schema = new Schema();
        if (schema.columns == null) schema.columns = new ArrayList<>();
        return schema;
    }

    private boolean isSQLDataset(Dataset ds) {
        String connection = ds.params != null && ds.params.has("connection") ? ds.params.get("connection").getAsString() : null;
        // Any result that is not an AbstractSQLConnection, null included, makes the dataset count
        // as non-SQL, for example when params name no connection.
        return connectionsDAO.getConnectionUnsafeUnexpanded(null, connection) instanceof AbstractSQLConnection;
    }

    private AbstractSQLConnection getSQLConnection(AuthCtx authCtx, Dataset output) throws DKUSecurityException {
        String name = output.params != null && output.params.has("connection") ? output.params.get("connection").getAsString() : null;
        DSSConnection c = connectionsDAO.getMandatoryConnection(authCtx, name);
        // Unlike isSQLDataset, this goes through the caller's rights and fails instead of
        // answering false.
        if (!(c instanceof AbstractSQLConnection sql)) {
            throw ErrorContext.iaef("Output %s of a SQL query recipe is not on a SQL connection", output.getFullName());
        }
        return sql;
    }

    /** The columns of the query, from the database's description of it; run only if the driver cannot describe it unrun. */
    private Schema getQuerySchema_NT(AuthCtx authCtx, String projectKey, AbstractSQLConnection connection, String payload) throws SQLException {
        // Substitutes the project key, trims, then removes every trailing semicolon so the text
        // can sit inside a subquery: "SELECT a FROM t_${projectKey};" for key P becomes "SELECT a
        // FROM t_P".
        String sql = StringUtils.stripEnd(payload.replace("${projectKey}", projectKey).trim(), ";").trim();
        Schema schema = new Schema();
        schema.columns = new ArrayList<>();
        // The statement is only prepared here, not executed.
        try (Connection c = connection.getConnectionData_NT(authCtx, projectKey).open(); PreparedStatement ps = c.prepareStatement(sql)) {
            ResultSetMetaData md = ps.getMetaData();
            // JDBC lets getMetaData return null when the driver cannot describe a statement before
            // running it.
            if (md != null) {
                addColumns(schema, md);
                return schema;
            }
            // The WHERE 1=0 wrapper runs the query while returning no rows, so only the column
            // description is fetched.
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM (" + sql + ") dku_query WHERE 1=0")) {
                addColumns(schema, rs.getMetaData());
            }
        }
        return schema;
    }

    private static void addColumns(Schema schema, ResultSetMetaData md) throws SQLException {
        // JDBC columns are numbered from 1; the label is used so column aliases in the query
        // become the column names.
        for (int i = 1; i <= md.getColumnCount(); i++) {
            schema.columns.add(new SchemaColumn(md.getColumnLabel(i), AbstractSQLDatasetHandler.fromSQLType(md.getColumnType(i))));
        }
    }

    /**
     * Order matters: (a:int, b:string) and (b:string, a:int) differ, as do lists of different
     * sizes.
     */
    private static boolean sameColumns(List<SchemaColumn> a, List<SchemaColumn> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!Objects.equals(a.get(i).name, b.get(i).name) || a.get(i).type != b.get(i).type) return false;
        }
        return true;
    }
}
