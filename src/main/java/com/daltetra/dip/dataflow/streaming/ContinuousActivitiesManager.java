/*
 * Keeps continuous recipes running, each started activity as an ActivityLoop thread that runs one
 * ContinuousSync future per attempt. start_NT and stop_NT first store the desired state in a write
 * transaction, then add or remove the live loop in the loops map while holding that map's lock.
 * getState combines the stored state with what the live loop reports. On the "backend-started"
 * event, every activity stored as started gets a new loop, run as the user or API key that started
 * it. Each sync run resumes from the last event id stored for it and stores a new one after every
 * batch it writes.
 */
package com.daltetra.dip.dataflow.streaming;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.autorestart.AutoRestartingLoopThread;
import com.daltetra.dip.autorestart.AutoRestartingLoopThread.AutoRestartingLoopParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.ContinuousActivityPersistentState;
import com.daltetra.dip.dao.ContinuousActivitiesPersistentStateDAO.DesiredState;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

/**
 * Runs the continuous activities: a started continuous recipe runs in a loop thread that runs it again
 * when it ends or fails, each run a future. Whether an activity should run is kept in
 * {@link ContinuousActivitiesPersistentStateDAO}; those that should run are started again once the
 * backend has started. No permission check.
 */
@Service
public class ContinuousActivitiesManager {
    static DKULogger logger = DKULogger.getLogger("dku.continuous");

    @Autowired private TransactionService transactionService;
    @Autowired private ContinuousActivitiesPersistentStateDAO persistentStateDAO;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private FutureService futureService;
    @Autowired private PubSubService pubSubService;
    @Autowired private ProjectsService projectsService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private PublicAPIKeysService keysService;
    @Autowired private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired private StreamingEndpointService streamingEndpointService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService saveService;
    @Autowired private DatasetDeletionService deletionService;

    /**
     * Live loops keyed by key(projectKey, recipeId). start_NT and stop_NT update it while holding
     * its monitor, so that a check and put for the same key cannot interleave. Being a
     * ConcurrentHashMap lets getState read it without that lock. A loop removed by stop_NT is
     * gone, but one whose thread has ended on its own stays here until start_NT replaces it.
     */
    private final Map<String, ActivityLoop> loops = new ConcurrentHashMap<>();

    /** What is kept of an activity, and what its loop does now. */
    public static class ContinuousActivityCurrentState {
        public String projectKey;
        public String recipeId;
        public String recipeType;
        /**
         * Left at STOPPED by getState when nothing is stored for the activity, i.e. it was never
         * started.
         */
        public DesiredState desiredState = DesiredState.STOPPED;
        public AutoRestartingLoopParams loopParams;
        /**
         * Whether the held loop thread is alive: false both when no loop is held and when the held
         * loop has ended.
         */
        public boolean running;
        /**
         * Null when no loop is held for the activity.
         */
        public AutoRestartingLoopThread.LoopState mainLoopState;
        /** The future of the run going on. */
        public String currentRunFutureId;

        /**
         * Clears the only future id the state carries.
         */
        public void stripFutureIds() {
            currentRunFutureId = null;
        }
    }

    /**
     * One thread per activity. The parent class calls runAttempt for each attempt and abortAttempt
     * to stop the attempt under way. futureId is volatile because this thread writes it while
     * getState and abortAttempt read it from other threads.
     */
    private class ActivityLoop extends AutoRestartingLoopThread {
        final AuthCtx authCtx;
        final String projectKey;
        final String recipeId;
        volatile String futureId;

        ActivityLoop(AuthCtx authCtx, String projectKey, String recipeId, AutoRestartingLoopParams params) {
            // The thread name is "continuous-" followed by the key, e.g. "continuous-SALES.sync1"
            // for project SALES and recipe sync1.
            super("continuous-" + projectKey + "." + recipeId, params);
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.recipeId = recipeId;
        }

        @Override
        protected void runAttempt() throws Exception {
            // The run's job id is kept while waitForFinalResponse blocks, so that abortAttempt and
            // getState can reach the running future.
            FutureResponse<Long> fr = futureService.runFuture(new ContinuousSync(this), 0, new TypeToken<FutureResponse<Long>>() {});
            futureId = fr.jobId;
            try {
                // A stop requested before futureId was set would have found no id to abort, so
                // this attempt aborts its own future once the id is known.
                if (isStopRequested()) abortAttempt();
                fr = futureService.waitForFinalResponse(fr);
            } finally {
                // Cleared in finally, even when waiting throws, so an abort after the run has
                // ended never targets the finished future's id.
                futureId = null;
            }
            // An error becomes an IOException carrying the future's message, and an abort becomes
            // an InterruptedException, so the attempt ends with an exception instead of returning
            // normally.
            if (fr.error != null) throw new IOException(fr.error.message);
            if (fr.aborted) throw new InterruptedException("Run aborted");
        }

        @Override
        protected void abortAttempt() {
            // Read once into a local, because the run thread can set futureId to null between the
            // check and the call.
            String id = futureId;
            try {
                if (id != null) futureService.abort(id, authCtx);
            } catch (IllegalArgumentException e) {
                // Already over
            }
        }
    }

    /**
     * One run of a continuous sync recipe (csync): appends the messages of its input streaming endpoint to
     * its output dataset as they come, one row per message, until the stream ends. The columns are the
     * dataset's; a dataset without columns takes the endpoint's schema, else the fields of the first message.
     */
    private class ContinuousSync extends SimpleFutureThread<Long> {
        final ActivityLoop loop;
        /**
         * Set from the consume callback in compute. It is volatile because interrupt(), called
         * from another thread, reads it.
         */
        volatile Closeable stream;
        /**
         * Rows parsed but not yet written. It is filled and flushed only from onMessage, and
         * emptied after each written batch.
         */
        final List<String[]> pending = new ArrayList<>();
        /**
         * Replaced by saveSchema with the reloaded dataset, so that later calls to columns() see
         * the new schema.
         */
        Dataset output;
        /**
         * The number of rows written by this run, and the future's result.
         */
        long rows;

        ContinuousSync(ActivityLoop loop) {
            super(loop.authCtx, "csync-" + loop.projectKey + "." + loop.recipeId);
            this.loop = loop;
        }

        @Override
        public FuturePayload getPayload() {
            // The future is typed "continuousActivity", and its target is the recipe.
            FuturePayload payload = FuturePayload.newSimple("continuousActivity", "Continuous sync " + loop.projectKey + "." + loop.recipeId);
            payload.targets.add(new FuturePayload.FuturePayloadTarget(loop.projectKey, loop.recipeId, loop.recipeId, "RECIPE"));
            return payload;
        }

        /** Also closes the stream, whose reading an interrupt alone does not end. */
        @Override
        public void interrupt() {
            super.interrupt();
            try {
                // The stream can still be null if consume_NT has not opened it yet. compute's
                // callback covers that case by calling interrupt again once the stream is set.
                if (stream != null) stream.close();
            } catch (IOException e) {
                // Closing is all that is asked
            }
        }

        @Override
        protected Long compute() throws Exception {
            StreamingEndpoint se;
            String lastEventId;
            // Recipe, endpoint, dataset and stored position are all loaded in one read
            // transaction, which is closed before consuming, since consuming can last as long as
            // the stream does.
            try (Transaction t = transactionService.beginRead()) {
                SerializedRecipe recipe = recipesDAO.getMandatoryUnsafe(loop.projectKey, loop.recipeId);
                // Only type "csync" runs. Any other type fails the run, and the failure reaches
                // the loop through the future's error.
                if (!"csync".equals(recipe.type)) throw ErrorContext.iaef("Continuous recipes of type %s cannot run here", recipe.type);
                // Exactly one input and one output: e.g. a recipe with two outputs fails here.
                if (recipe.getFlatInputs().size() != 1 || recipe.getFlatOutputs().size() != 1) {
                    throw ErrorContext.iae("A continuous sync reads one streaming endpoint and writes one dataset");
                }
                // Refs are resolved against the recipe's project. The endpoint and dataset are
                // then loaded from whatever project each ref resolves to.
                AnyLoc in = AnyLoc.resolveSmart(loop.projectKey, recipe.getFlatInputs().get(0).ref);
                AnyLoc out = AnyLoc.resolveSmart(loop.projectKey, recipe.getFlatOutputs().get(0).ref);
                se = streamingEndpointsDAO.getMandatoryUnsafe(in.projectKey, in.localId);
                output = datasetAccessService.getMandatoryUnsafe(out.projectKey, out.localId);
                // The stored state must exist. start_NT always saves one before it starts the
                // loop.
                lastEventId = persistentStateDAO.getMandatoryUnsafe(loop.projectKey, loop.recipeId).lastEventId;
            }
            // The endpoint's schema is used only when the dataset has no columns and the endpoint
            // schema has at least one. Otherwise the first message decides the columns, in
            // onMessage.
            if (columns().isEmpty() && se.schema != null && se.schema.getColumns() != null && !se.schema.getColumns().isEmpty()) saveSchema(se.schema);
            // Consumes from lastEventId. The second callback receives the opened stream so that
            // interrupt() can close it. An interrupt that came before the stream existed is
            // replayed, so the new stream is closed too. Each message goes to onMessage.
            streamingEndpointService.consume_NT(se, lastEventId, s -> {
                stream = s;
                if (isInterrupted()) interrupt();
            }, this::onMessage);
            return rows;
        }

        /**
         * Column names in schema order, or an empty list when the schema or its columns are null.
         * It is recomputed on every call, because saveSchema can replace output.
         */
        private List<String> columns() {
            Schema s = output.getSchema();
            return s == null || s.getColumns() == null ? List.of() : s.getColumns().stream().map(c -> c.name).toList();
        }

        private void onMessage(String id, String message, boolean morePending) throws Exception {
            JsonElement json;
            try {
                // Text that is not valid JSON is wrapped as a JSON string, so it can still fill a
                // "message" column.
                json = JsonParser.parseString(message);
            } catch (JsonParseException e) {
                json = new JsonPrimitive(message);
            }
            // Only the first message seen by a dataset without columns sets its schema.
            if (columns().isEmpty()) saveSchema(StreamingEndpointService.detectSchema(List.of(json), false));
            List<String> columns = columns();
            String[] row = new String[columns.size()];
            for (int i = 0; i < row.length; i++) {
                // An object message fills each column from its field of that name, and an absent
                // field gives null. Any other message fills only a column named "message". E.g.
                // {"a":1,"b":{"c":2}} with columns [a, b, message] gives ["1", "{\"c\":2}", null].
                // The text hello with columns [message] gives ["hello"].
                JsonElement v = json.isJsonObject() ? json.getAsJsonObject().get(columns.get(i)) : "message".equals(columns.get(i)) ? json : null;
                // Primitives give their plain text, objects and arrays their JSON text, and a JSON
                // null gives null.
                row[i] = v == null || v.isJsonNull() ? null : v.isJsonPrimitive() ? v.getAsString() : v.toString();
            }
            pending.add(row);
            // Rows are buffered while more messages are pending and fewer than 1000 are held. E.g.
            // a burst of 2500 messages whose last one has nothing pending behind it is written as
            // 1000, 1000 and 500 rows.
            if (morePending && pending.size() < 1000) return;
            // The write appends. Closing the writer at the end of this block finishes the write
            // before the rows are counted.
            try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, output); DatasetHandler.RowWriter w = h.write(true)) {
                for (String[] r : pending) w.write(r);
            }
            rows += pending.size();
            pending.clear();
            deletionService.clearCache_NT(output);
            // A message without an id leaves the stored position as it was.
            if (id == null) return;
            // The id saved is that of the batch's last message, and only after the batch is
            // written. A run that fails between the two starts again from the earlier id.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                ContinuousActivityPersistentState ps = persistentStateDAO.getMandatoryUnsafe(loop.projectKey, loop.recipeId);
                ps.lastEventId = id;
                persistentStateDAO.save(ps);
                t.commit("Last event written by continuous sync " + loop.recipeId);
            }
        }

        private void saveSchema(Schema schema) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // Reloads the dataset inside the write transaction, so the save starts from its
                // stored settings rather than the copy loaded when the run began.
                output = datasetAccessService.getMandatoryUnsafe(output.projectKey, output.name);
                output.setSchema(schema);
                saveService.save(output.projectKey, output.name, output.serialize(), authCtx);
                t.commit("Schema of " + output.getFullName() + " from the messages of continuous sync " + loop.recipeId);
            }
        }
    }

    @PostConstruct
    public void init() {
        // startDesiredActivities runs on every "backend-started" event, not when this bean is
        // created.
        pubSubService.subscribe("backend-started", e -> startDesiredActivities());
    }

    private static String key(String projectKey, String recipeId) {
        // E.g. ("SALES", "sync1") gives "SALES.sync1". This is the loops map key, and it is used
        // in commit messages.
        return projectKey + "." + recipeId;
    }

    public List<ContinuousActivityPersistentState> listProjectPersistentStates_T(String projectKey) {
        // Comes straight from the DAO; this method opens no transaction of its own.
        return persistentStateDAO.listUnsafe(projectKey);
    }

    /** Fails if the recipe does not exist. */
    public ContinuousActivityCurrentState getState(String projectKey, String recipeId) {
        // Fails, through getMandatoryUnsafe, when the recipe does not exist. The stored part is
        // read in a transaction. The live part is read after it, without the map lock, so while a
        // start or stop is under way the two can disagree.
        ContinuousActivityCurrentState state = new ContinuousActivityCurrentState();
        state.projectKey = projectKey;
        state.recipeId = recipeId;
        try (Transaction t = transactionService.beginRead()) {
            state.recipeType = recipesDAO.getMandatoryUnsafe(projectKey, recipeId).type;
            ContinuousActivityPersistentState ps = persistentStateDAO.getOrNullUnsafe(projectKey, recipeId);
            // When nothing is stored, desiredState keeps its STOPPED default and loopParams stays
            // null.
            if (ps != null) {
                state.desiredState = ps.desiredState;
                state.loopParams = ps.loopParams;
            }
        }
        ActivityLoop loop = loops.get(key(projectKey, recipeId));
        if (loop != null) {
            // A loop that ended on its own is still held, so this can be false while desiredState
            // is STARTED.
            state.running = loop.isAlive();
            state.mainLoopState = loop.getLoopState();
            state.currentRunFutureId = loop.futureId;
        }
        return state;
    }

    /** Keeps the activity as started, as the caller, and starts its loop unless it runs already. Answers its state. */
    public ContinuousActivityCurrentState start_NT(AuthCtx authCtx, String projectKey, String recipeId, AutoRestartingLoopParams loopParams) {
        // The lock keeps two starts of the same activity from both creating a loop, and keeps a
        // start from interleaving with stop_NT's removal.
        synchronized (loops) {
            ActivityLoop loop = loops.get(key(projectKey, recipeId));
            // When a live loop already runs, the given loopParams are ignored and nothing is
            // stored. A loop whose thread has ended is replaced.
            if (loop == null || !loop.isAlive()) {
                // The loop is started only after the commit. If the recipe is missing or the save
                // fails, the exception leaves nothing in the map and no thread started.
                loop = new ActivityLoop(authCtx, projectKey, recipeId, loopParams);
                try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                    // An existing stored state is updated rather than replaced, so its lastEventId
                    // survives and a restarted sync resumes where it stopped.
                    ContinuousActivityPersistentState ps = Objects.requireNonNullElseGet(persistentStateDAO.getOrNullUnsafe(projectKey, recipeId), ContinuousActivityPersistentState::new);
                    ps.projectKey = projectKey;
                    ps.recipeId = recipeId;
                    ps.recipeType = recipesDAO.getMandatoryUnsafe(projectKey, recipeId).type;
                    ps.desiredState = DesiredState.STARTED;
                    ps.loopParams = loopParams;
                    ps.runAsUser = authCtx.getAssociatedDSSUser();
                    // An API key id is stored only when the context has no user and is a
                    // configurable API key. With neither, startDesiredActivities cannot start the
                    // activity again.
                    ps.runAsAPIKeyId = ps.runAsUser == null && authCtx instanceof DSSAuthCtx d && d.isConfigurableAPIKey() ? d.getAsConfigurableAPIKey().id : null;
                    persistentStateDAO.save(ps);
                    t.commit("Started continuous activity " + key(projectKey, recipeId));
                }
                loops.put(key(projectKey, recipeId), loop);
                loop.start();
            }
        }
        // The state is read after the lock is released.
        return getState(projectKey, recipeId);
    }

    /** Keeps the activity as stopped, and stops its loop (waiting at most 30 s for it to end). */
    public void stop_NT(AuthCtx authCtx, String projectKey, String recipeId) throws InterruptedException {
        ActivityLoop loop;
        synchronized (loops) {
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                ContinuousActivityPersistentState ps = persistentStateDAO.getOrNullUnsafe(projectKey, recipeId);
                // Saves only when something changes; with no stored state, nothing is written.
                if (ps != null && ps.desiredState != DesiredState.STOPPED) {
                    ps.desiredState = DesiredState.STOPPED;
                    persistentStateDAO.save(ps);
                    t.commit("Stopped continuous activity " + key(projectKey, recipeId));
                }
            }
            // Removed under the lock, so a start_NT that follows creates a fresh loop instead of
            // finding this one.
            loop = loops.remove(key(projectKey, recipeId));
        }
        if (loop != null) {
            // Stopping and joining happen outside the lock, so waiting up to 30 s does not hold up
            // other starts and stops. The method returns after 30 s even if the loop is still
            // running.
            loop.requestStop();
            loop.join(30000);
        }
    }

    /** Starts again, as whoever started them, the activities kept as started. */
    private void startDesiredActivities() {
        // One read transaction covers every project's stored states.
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                for (ContinuousActivityPersistentState ps : persistentStateDAO.listUnsafe(projectKey)) {
                    if (ps.desiredState != DesiredState.STARTED) continue;
                    try {
                        // An enabled user wins. A missing or disabled user falls back to the API
                        // key, which start_NT stores only when there was no user.
                        UsersDAO.User user = ps.runAsUser == null ? null : usersDAO.getOrNull(ps.runAsUser);
                        AbstractGlobalScopePublicAPIKey key = ps.runAsAPIKeyId == null ? null : keysService.getGlobalKeyById(ps.runAsAPIKeyId);
                        DSSAuthCtx authCtx = user != null && user.enabled ? DSSAuthCtx.forUserLogin(user) : key != null ? DSSAuthCtx.forAPIKey(key) : null;
                        // Failures are caught per activity, logged and skipped, so one that cannot
                        // start does not keep the others from starting.
                        if (authCtx == null) throw ErrorContext.iae("Whoever started it is gone or disabled");
                        // Default loop params are used when none were stored.
                        ActivityLoop loop = new ActivityLoop(authCtx, projectKey, ps.recipeId, ps.loopParams != null ? ps.loopParams : new AutoRestartingLoopParams());
                        loops.put(key(projectKey, ps.recipeId), loop);
                        loop.start();
                        logger.info("Continuous activity " + key(projectKey, ps.recipeId) + " started again");
                    } catch (Exception e) {
                        logger.warn("Cannot start continuous activity " + key(projectKey, ps.recipeId) + " again: " + e.getMessage());
                    }
                }
            }
        }
    }
}
