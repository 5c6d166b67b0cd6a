/*
 * Plans and runs build jobs. startJob turns a JobDef into an ordered list of recipes using plan,
 * visit and needsBuild, then snapshots each recipe and its payload into an Activity. It wires
 * dependsOn edges from recipe inputs to other activities' outputs, saves the status and hands a
 * JobThread to the future service. The thread runs activities strictly in list order and skips any
 * whose dependency did not end DONE, or all of them after an abort. It dispatches each activity by
 * recipe type, records object builds and saves the status after every change. The running map lets
 * abort_NT find a live thread, and it is pruned on each start and status read.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus.ActivityStatus;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus.JobState;
import com.daltetra.dip.dataquality.DataQualityRunOrigin;
import com.daltetra.dip.datasets.DatasetCopier;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.llm.retrieval.VectorStoreService;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.server.services.dataquality.DataQualityRulesLaunchService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

/**
 * Runs jobs: from the outputs a job names, walks the flow up to the recipes that make them (as the
 * job type says), and runs them as activities in dependency order, in the background. Recipe types
 * run here: {@code sync} (copies the rows of its input dataset) and {@code sql_query} (its payload, a
 * SELECT run in the output's database, replaces the output table's rows), {@code embed_dataset} (embeds a
 * text column of its input dataset into its output knowledge bank's local vector store), and the ML training and
 * evaluation recipes ({@link MLRecipesExecutionService}); any other type fails its
 * activity. An activity that does not succeed stops those that depend on it, and fails the job. The
 * state is kept in the jobs database, the logs in the job's folder ({@link LogsService}).
 */
@Service
public class FlowExecutionService2 {
    static DKULogger logger = DKULogger.getLogger("dku.jobs");

    @Autowired private FlowGraphService flowGraphService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private ReadWriteJobsInternalDB jobsDB;
    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService saveService;
    @Autowired private DataQualityRulesLaunchService dataQualityLaunchService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private VectorStoreService vectorStoreService;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired private MLRecipesExecutionService mlRecipesExecutionService;

    static final String EMBED_DATASET = "embed_dataset";

    /** The jobs started since the server started, by {@code KEY.jobId}, until they are done and seen so. */
    private final Map<String, JobThread> running = new ConcurrentHashMap<>();
    /**
     * The last millisecond used for a job id. It is only touched inside the synchronized newJobId,
     * so ids stay strictly increasing even when two jobs start in the same millisecond.
     */
    private long lastIdTime;

    public static class JobSummary {
        public JobDef def;
        public JobState state;
        public long startTime;
        public long endTime;
        public String initiator;

        public JobSummary(EnhancedSerializedJobStatus s) {
            def = s.def;
            state = s.state;
            startTime = s.startTime;
            endTime = s.endTime;
            initiator = s.def.initiator;
        }
    }

    /** A recipe to run, as it was when the job started. */
    private static class Activity {
        final ActivityStatus status;
        final SerializedRecipe recipe;
        /**
         * The recipe's payload as read at plan time; null when the recipe has none, which
         * sql_query rejects.
         */
        final String payload;

        Activity(ActivityStatus status, SerializedRecipe recipe, String payload) {
            this.status = status;
            this.recipe = recipe;
            this.payload = payload;
        }
    }

    /**
     * Plans the job in the thread's transaction, stores it and starts it; answers its id. No
     * permission check.
     */
    public String startJob(JobDef jd, AuthCtx authCtx) throws SQLException, InterruptedException, IOException, DKUSecurityException {
        // Prunes finished threads before adding one, so the map holds only jobs still running or
        // not yet seen as done.
        forgetDoneJobs();
        jd.id = newJobId(jd);
        EnhancedSerializedJobStatus status = new EnhancedSerializedJobStatus();
        status.def = jd;
        List<Activity> activities = new ArrayList<>();
        for (FlowRecipe r : plan(flowGraphService.getProjectGraphUnsafe(jd.projectKey), jd, authCtx)) {
            ActivityStatus as = new ActivityStatus();
            // Activity ids are the recipe name plus _NP; dependsOn lists and skip messages refer
            // to these ids.
            as.activityId = r.getName() + "_NP";
            as.recipeName = r.getName();
            as.recipeType = r.getModel().type;
            // Outputs are stored as the successors' full ids, the same form as the resolved input
            // refs below, which is how dependencies are matched.
            r.getSuccessors().forEach(out -> as.outputs.add(out.getFullId()));
            activities.add(new Activity(as, r.getModel(), recipesDAO.getPayloadOrNull(r.getProjectKey(), r.getName())));
            status.activities.add(as);
        }
        // dependsOn is built once all activities exist. An activity depends on every planned
        // activity that outputs one of its inputs, without duplicates. Inputs made by recipes
        // outside the plan create no dependency.
        for (Activity a : activities) {
            for (SerializedRecipe.RecipeInput in : a.recipe.getFlatInputs()) {
                String fullId = AnyLoc.resolveSmart(jd.projectKey, in.ref).getFullName();
                for (ActivityStatus up : status.activities) {
                    if (up.outputs.contains(fullId) && !a.status.dependsOn.contains(up.activityId)) a.status.dependsOn.add(up.activityId);
                }
            }
        }
        // Saved before the thread starts, so a status query right after startJob finds the job.
        jobsDB.saveJobStatus(status);
        JobThread thread = new JobThread(authCtx, status, activities);
        // Registered under projectKey.jobId, the key abort_NT looks up.
        running.put(jd.projectKey + "." + jd.id, thread);
        // Runs in the background with no delay; startJob returns without waiting for the job.
        futureService.runFuture(thread, 0, new TypeToken<FutureResponse<String>>() {});
        return jd.id;
    }

    /** The job's status; 404 if there is no such job. */
    public EnhancedSerializedJobStatus getStatus_NT(String projectKey, String jobId) throws SQLException {
        forgetDoneJobs();
        EnhancedSerializedJobStatus ret = jobsDB.getJobStatusOrNull(projectKey, jobId);
        if (ret == null) throw new NotFoundException("Job " + jobId + " not found in project " + projectKey);
        return ret;
    }

    /** Adds the initiator's display name, read in the thread's transaction. */
    public void addInitiator(EnhancedSerializedJobStatus status) {
        // Falls back to the raw initiator when the user is unknown or has no display name; a null
        // initiator stays null.
        UsersDAO.User u = status.def.initiator == null ? null : usersDAO.getOrNull(status.def.initiator);
        status.initiatorDisplayName = u != null && u.displayName != null ? u.displayName : status.def.initiator;
    }

    /**
     * Asks the job to stop: its running activity is interrupted, the others are not run. Nothing
     * happens to a job that is over; 404 if there is no such job.
     */
    public void abort_NT(AuthCtx abortedBy, String projectKey, String jobId) throws SQLException {
        // Called for its NotFoundException on an unknown job; it also prunes threads that are
        // already done.
        getStatus_NT(projectKey, jobId);
        JobThread thread = running.get(projectKey + "." + jobId);
        // A job absent from the map has no thread in this server to stop.
        if (thread == null || thread.isDone()) return;
        logger.info("Abort of job " + projectKey + "." + jobId + " requested" + (abortedBy == null ? "" : " by " + abortedBy.getIdentifier()));
        thread.requestAbort();
    }

    private void forgetDoneJobs() {
        running.values().removeIf(t -> {
            if (!t.isDone()) return false;
            // Fetches the future's update before the thread is dropped from the map.
            futureService.getUpdate(t.getJobId());
            return true;
        });
    }

    private synchronized String newJobId(JobDef jd) {
        // Takes the clock or one more than the last id time, whichever is larger. For example, two
        // calls in millisecond 1000 get times 1000 and 1001, so their ids differ even when they
        // name the same first output.
        lastIdTime = Math.max(System.currentTimeMillis(), lastIdTime + 1);
        // Characters other than letters, digits and underscore in the first output's name become
        // underscores; for example, my-data.v2 gives Build_my_data_v2_ followed by the timestamp.
        String first = jd.outputs.isEmpty() ? "" : "_" + jd.outputs.get(0).targetDataset.replaceAll("[^A-Za-z0-9_]", "_");
        return "Build" + first + "_" + new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss.SSS").format(new Date(lastIdTime));
    }

    /** The recipes to run, in dependency order. */
    private List<FlowRecipe> plan(FlowGraph g, JobDef jd, AuthCtx authCtx) throws SQLException, IOException, DKUSecurityException {
        // Only a non-recursive forced build stays on the recipes that write the named outputs;
        // every other type walks upstream.
        boolean recursive = jd.type != JobDef.JobType.NON_RECURSIVE_FORCED_BUILD;
        Set<String> stopAt = new HashSet<>();
        // Holds the full ids of computables whose upstream is not explored.
        if (jd.stopAtComputableRefs != null) jd.stopAtComputableRefs.forEach(ref -> stopAt.add(AnyLoc.resolveSmart(jd.projectKey, ref).getFullName()));
        Set<FlowRecipe> order = new LinkedHashSet<>();
        Set<FlowRecipe> named = new HashSet<>();
        for (JobDef.JobOutput o : jd.outputs) {
            // Each output is looked up by projectKey.name in the context project's flow; an output
            // not found there fails the whole planning.
            FlowComputable c = g.getComputable(o.targetDatasetProjectKey + "." + o.targetDataset);
            if (c == null) throw new NotFoundException(o.type + " " + o.targetDatasetProjectKey + "." + o.targetDataset + " is not in the flow of " + jd.projectKey);
            // Every recipe writing a named output is planned and marked as named, and named
            // recipes always run whatever their build state.
            for (GraphNode r : c.getPredecessors()) {
                if (!(r instanceof FlowRecipe fr)) continue;
                named.add(fr);
                // A fresh visiting set per root only breaks cycles within one descent, while order
                // prevents adding a recipe twice across roots.
                visit(fr, order, recursive, stopAt, new HashSet<>());
            }
        }
        List<FlowRecipe> ret = new ArrayList<>();
        // order lists upstream recipes first, so when a recipe is checked, ret already holds the
        // kept recipes that may feed it; needsBuild relies on this.
        for (FlowRecipe r : order) {
            // RECURSIVE_FORCED_BUILD keeps every recipe found; other types keep the named recipes
            // plus the upstream ones needsBuild selects.
            if (named.contains(r) || jd.type == JobDef.JobType.RECURSIVE_FORCED_BUILD || needsBuild(r, jd.type, ret, authCtx)) ret.add(r);
        }
        return ret;
    }

    /** Adds the recipe after the recipes upstream of it. */
    private void visit(FlowRecipe r, Set<FlowRecipe> order, boolean recursive, Set<String> stopAt, Set<FlowRecipe> visiting) {
        // Stops on a recipe already ordered, or on one already on the current path, which ends a
        // cycle without ordering a recipe twice.
        if (order.contains(r) || !visiting.add(r)) return;
        if (recursive) {
            for (GraphNode in : r.getPredecessors()) {
                // An input in stopAt is taken as given: the recipes that make it are neither
                // visited nor run.
                if (stopAt.contains(in.getFullId())) continue;
                for (GraphNode up : in.getPredecessors()) {
                    if (up instanceof FlowRecipe fr) visit(fr, order, true, stopAt, visiting);
                }
            }
        }
        // Added after its upstream recipes, giving a post-order in which the makers of its inputs
        // come before it.
        order.add(r);
    }

    /** Whether an upstream recipe runs: an output never built, or (smart build) older than an input or a source dataset's files, or fed by a recipe that runs. */
    private boolean needsBuild(FlowRecipe r, JobDef.JobType type, List<FlowRecipe> kept, AuthCtx authCtx) throws SQLException, IOException, DKUSecurityException {
        // Tracks the oldest latest-successful-build end time across the outputs. A recipe with no
        // outputs keeps Long.MAX_VALUE, so none of the time comparisons below can pass for it.
        long oldestOutput = Long.MAX_VALUE;
        for (GraphNode out : r.getSuccessors()) {
            ReadOnlyJobsInternalDB.ObjectBuild b = jobsDB.getLatestSuccessfulBuildForObject(out.getProjectKey(), out.getId());
            // An output never built successfully forces the run, whatever the job type.
            if (b == null) return true;
            oldestOutput = Math.min(oldestOutput, b.buildEndTime);
        }
        // From here on, only RECURSIVE_BUILD checks staleness; other types run an already-built
        // upstream recipe only when it is named.
        if (type != JobDef.JobType.RECURSIVE_BUILD) return false;
        for (GraphNode in : r.getPredecessors()) {
            // Runs when a recipe that makes one of its inputs is already kept, so a change
            // propagates downstream within one job.
            if (in.getPredecessors().stream().anyMatch(kept::contains)) return true;
            ReadOnlyJobsInternalDB.ObjectBuild b = jobsDB.getLatestSuccessfulBuildForObject(in.getProjectKey(), in.getId());
            // An input built after the oldest output makes that output stale. For example, an
            // input built at 200 and outputs built at 150 and 300 give an oldest output of 150, so
            // the recipe runs.
            if (b != null && b.buildEndTime > oldestOutput) return true;
            // For an input that nothing makes, only file-based datasets are checked, using the
            // newest file modification time; other source types never trigger a run here.
            if (in.getPredecessors().isEmpty() && in instanceof FlowDataset d) {
                try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, datasetAccessService.getMandatoryUnsafe(d.getProjectKey(), d.getName()))) {
                    // orElse(0) means an empty file list never triggers a run.
                    if (h instanceof AbstractFSDatasetHandler fs && fs.listFiles(null).stream().mapToLong(File::lastModified).max().orElse(0) > oldestOutput) return true;
                }
            }
        }
        return false;
    }

    /** Appends a line to the log file, with the time. */
    private static void log(File f, String line) {
        try {
            // Creates the job or activity folder on first write.
            Files.createDirectories(f.getParentFile().toPath());
            String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line + "\n";
            Files.writeString(f.toPath(), stamped, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Write failures are only warned about, so logging never fails a job.
            logger.warn("Cannot write log " + f, e);
        }
    }

    /** Runs the activities of one job, one after the other. */
    private class JobThread extends SimpleFutureThread<String> {
        private final EnhancedSerializedJobStatus status;
        private final List<Activity> activities;
        private final File outputLog;
        /**
         * Set by requestAbort from a request thread and read by the job thread between and during
         * steps; volatile makes the write visible without locking.
         */
        private volatile boolean abortRequested;
        /**
         * The statement of the running sql_query, published so requestAbort can cancel it; null
         * when no query runs.
         */
        private volatile Statement statement;
        /**
         * The future id of the running sync copy, published so requestAbort can abort it; null
         * outside a copy.
         */
        private volatile String copyFutureId;

        JobThread(AuthCtx authCtx, EnhancedSerializedJobStatus status, List<Activity> activities) {
            super(authCtx, "job-" + status.def.projectKey + "-" + status.def.id);
            this.status = status;
            this.activities = activities;
            this.outputLog = LogsService.getOutputDotLogFile(status.def.projectKey, status.def.id);
        }

        String getJobId() {
            return jobId;
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload p = FuturePayload.newSimple("job", "Job " + status.def.id);
            for (JobDef.JobOutput o : status.def.outputs) {
                p.targets.add(new FuturePayload.FuturePayloadTarget(o.targetDatasetProjectKey, o.targetDataset, o.targetDataset, String.valueOf(o.type)));
            }
            return p;
        }

        /** Stops the running statement or copy; the loop then runs nothing more. */
        void requestAbort() {
            // The flag is set before cancelling, so when the running step throws, the job thread
            // reports ABORTED and skips the remaining activities.
            abortRequested = true;
            // Read into a local because the job thread may clear the field at any moment.
            Statement st = statement;
            if (st != null) {
                try {
                    st.cancel();
                } catch (SQLException e) {
                    logger.warn("Cannot cancel the statement of job " + status.def.id, e);
                }
            }
            String copy = copyFutureId;
            if (copy != null) {
                try {
                    // An IllegalArgumentException from abort is taken to mean the copy has already
                    // finished, and it is ignored.
                    futureService.abort(copy, authCtx);
                } catch (IllegalArgumentException e) {
                    // The copy is over.
                }
            }
        }

        @Override
        protected String compute() throws Exception {
            String pk = status.def.projectKey;
            status.state = JobState.RUNNING;
            status.startTime = System.currentTimeMillis();
            // The RUNNING state is saved before any activity starts, so pollers see that the job
            // has begun.
            save();
            log(outputLog, "Job " + status.def.id + " (" + status.def.type + ") started by " + status.def.initiator + ", activities: "
                    + String.join(", ", activities.stream().map(a -> a.status.activityId).toList()));
            if (activities.isEmpty()) log(outputLog, "Nothing to build: no recipe makes the outputs");
            try {
                for (Activity a : activities) {
                    ActivityStatus as = a.status;
                    // Finds the first dependency that did not end DONE. SKIPPED, FAILED and
                    // ABORTED all count, so a failure cascades to everything downstream of it.
                    // Because activities run in plan order, their dependencies have already had
                    // their turn.
                    String notDone = as.dependsOn.stream().filter(d -> activities.stream().anyMatch(o -> o.status.activityId.equals(d) && o.status.state != JobState.DONE))
                            .findFirst().orElse(null);
                    // After an abort, every remaining activity is marked SKIPPED rather than left
                    // pending.
                    if (abortRequested || notDone != null) {
                        as.state = JobState.SKIPPED;
                        as.failureMessage = abortRequested ? "Not run: the job was aborted" : "Not run: activity " + notDone + " did not succeed";
                        log(outputLog, "Activity " + as.activityId + " skipped. " + as.failureMessage);
                        save();
                        continue;
                    }
                    File activityLog = LogsService.getActivityLogFile(pk, status.def.id, as.activityId);
                    as.state = JobState.RUNNING;
                    as.startTime = System.currentTimeMillis();
                    save();
                    log(outputLog, "Activity " + as.activityId + " started (recipe " + as.recipeName + ", type " + as.recipeType + ")");
                    try {
                        run(a, activityLog);
                        as.endTime = System.currentTimeMillis();
                        as.state = JobState.DONE;
                        // The build type recorded for the outputs: retrievable knowledge for
                        // embed_dataset, the ML type when builtType knows the recipe type, and
                        // DATASET otherwise.
                        String built = EMBED_DATASET.equals(a.recipe.type) ? "RETRIEVABLE_KNOWLEDGE"
                                : Objects.requireNonNullElse(MLRecipesExecutionService.builtType(a.recipe.type), "DATASET");
                        for (String out : as.outputs) {
                            AnyLoc loc = AnyLoc.resolveSmart(pk, out);
                            // One build is recorded per output with the activity's times; later
                            // jobs' needsBuild compares these end times.
                            jobsDB.addObjectBuild(loc.projectKey, loc.localId, built, status.def.id, as.startTime, as.endTime);
                            // Data-quality rules run only for dataset outputs. An exception there
                            // falls into the catch below after the build has already been
                            // recorded.
                            if (built.equals("DATASET")) runAutoDataQualityRules(loc, activityLog);
                        }
                        log(outputLog, "Activity " + as.activityId + " done in " + (as.endTime - as.startTime) + " ms");
                    } catch (Exception e) {
                        as.endTime = System.currentTimeMillis();
                        // Once an abort was requested, any error is reported as ABORTED, since
                        // cancelling is what makes the running step throw.
                        as.state = abortRequested ? JobState.ABORTED : JobState.FAILED;
                        as.failureMessage = abortRequested ? "Aborted" : e.getMessage();
                        // The full stack trace goes to the activity log only; the job log gets
                        // just the message.
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        log(activityLog, (abortRequested ? "Aborted: " : "Failed: ") + sw);
                        log(outputLog, "Activity " + as.activityId + " " + as.state + ": " + as.failureMessage);
                    }
                    save();
                }
            } finally {
                // The finally block also runs when save or log throws inside the loop, so the job
                // still gets an end state and end time.
                status.abortRequested = abortRequested;
                boolean failed = activities.stream().anyMatch(a -> a.status.state == JobState.FAILED);
                // Abort outranks failure: an aborted job with failed activities ends ABORTED.
                status.state = abortRequested ? JobState.ABORTED : failed ? JobState.FAILED : JobState.DONE;
                status.endTime = System.currentTimeMillis();
                save();
                log(outputLog, "Job " + status.def.id + " " + status.state);
            }
            // The final state's name becomes the future's result.
            return status.state.name();
        }

        private void save() throws SQLException {
            // Saves the whole status, activities included; it is called after every state change
            // so pollers see progress.
            jobsDB.saveJobStatus(status);
        }

        private void run(Activity a, File activityLog) throws Exception {
            String pk = status.def.projectKey;
            List<SerializedRecipe.RecipeInput> inputs = a.recipe.getFlatInputs();
            List<SerializedRecipe.RecipeOutput> outputs = a.recipe.getFlatOutputs();
            if ("sync".equals(a.recipe.type)) {
                // A sync reads exactly one dataset and copies it into each output separately.
                if (inputs.size() != 1) throw new IllegalArgumentException("A sync recipe reads one dataset, not " + inputs.size());
                AnyLoc in = AnyLoc.resolveSmart(pk, inputs.get(0).ref);
                for (SerializedRecipe.RecipeOutput out : outputs) sync(in, out, activityLog);
            } else if ("sql_query".equals(a.recipe.type)) {
                if (outputs.size() != 1) throw new IllegalArgumentException("A sql_query recipe writes one dataset, not " + outputs.size());
                if (a.payload == null || a.payload.isBlank()) throw new IllegalArgumentException("The sql_query recipe " + a.recipe.name + " has no query");
                sqlQuery(a.payload, AnyLoc.resolveSmart(pk, outputs.get(0).ref), activityLog);
            } else if (EMBED_DATASET.equals(a.recipe.type)) {
                if (inputs.size() != 1 || outputs.size() != 1) throw new IllegalArgumentException("An embed_dataset recipe reads one dataset into one knowledge bank");
                embedDataset(a.recipe, AnyLoc.resolveSmart(pk, inputs.get(0).ref), AnyLoc.resolveSmart(pk, outputs.get(0).ref), activityLog);
            } else if (MLRecipesExecutionService.isTraining(a.recipe.type)) {
                // Training output is streamed into the activity log line by line.
                mlRecipesExecutionService.train(authCtx, a.recipe, a.payload, line -> log(activityLog, line));
            } else if (MLRecipesExecutionService.EVALUATION.equals(a.recipe.type)) {
                mlRecipesExecutionService.evaluate(authCtx, a.recipe, line -> log(activityLog, line));
            } else {
                // Any other recipe type fails its activity, and the failure cascades to its
                // dependents.
                throw new IllegalArgumentException("Recipe type '" + a.recipe.type + "' cannot run here: no engine for it");
            }
        }

        private Dataset dataset(AnyLoc loc) {
            // Opens its own read transaction because the job thread has none; the returned Dataset
            // is used after the transaction closes.
            try (Transaction t = transactionService.beginRead()) {
                return datasetAccessService.getMandatoryUnsafe(loc.projectKey, loc.localId);
            }
        }

        private void sync(AnyLoc in, SerializedRecipe.RecipeOutput out, File activityLog) throws Exception {
            AnyLoc outLoc = AnyLoc.resolveSmart(status.def.projectKey, out.ref);
            Schema target = dataset(outLoc).getSchema();
            // An output with no columns takes the input's schema through the copier, while an
            // output that has columns keeps its own.
            boolean syncSchema = target == null || target.getColumns().isEmpty();
            log(activityLog, "Copying the rows of " + in + " into " + outLoc + (out.appendMode ? ", appending" : "") + (syncSchema ? ", with its schema" : ""));
            FutureResponse<DatasetCopier.CopyResult> fr = new DatasetCopier().startCopy_NT((DSSAuthCtx) authCtx, new DatasetLoc(in.projectKey, in.localId),
                    new DatasetLoc(outLoc.projectKey, outLoc.localId), syncSchema, out.appendMode ? Output.WriteMode.APPEND : Output.WriteMode.OVERWRITE);
            // Published before waiting, so requestAbort can abort the copy.
            copyFutureId = fr.jobId;
            try {
                // An abort requested before copyFutureId was set found nothing to abort; calling
                // requestAbort here covers that window.
                if (abortRequested) requestAbort();
                fr = futureService.waitForFinalResponse(fr);
            } finally {
                // Cleared in finally, so a later abort does not target a finished copy.
                copyFutureId = null;
            }
            // An error becomes an IOException, and an aborted or empty result becomes an
            // InterruptedException. compute reports either as ABORTED when the abort flag is set
            // and as FAILED otherwise.
            if (fr.error != null) throw new IOException(fr.error.message);
            if (fr.aborted || fr.result == null) throw new InterruptedException("Copy aborted");
            log(activityLog, "Copied " + fr.result.rows + " rows");
        }

        /** Runs the query in the output's database and writes its rows into the output, by column name. */
        private void sqlQuery(String query, AnyLoc outLoc, File activityLog) throws Exception {
            Dataset out = dataset(outLoc);
            try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, out)) {
                if (!(h instanceof AbstractSQLDatasetHandler sql)) throw new IllegalArgumentException("The output " + outLoc + " of a sql_query recipe is not an SQL dataset");
                log(activityLog, "Running in the database of " + outLoc + ":\n" + query);
                long rows = 0;
                try (Connection c = sql.open(); Statement st = c.createStatement()) {
                    // Autocommit off together with a fetch size lets drivers that need an open
                    // transaction to stream rows, PostgreSQL's among them, fetch 1000 rows at a
                    // time instead of loading the whole result.
                    c.setAutoCommit(false);
                    st.setFetchSize(1000);
                    // Published so requestAbort can cancel the query while it runs.
                    statement = st;
                    // Checked after publishing, so an abort that arrives around this point is
                    // caught either here or by the cancel.
                    if (abortRequested) throw new InterruptedException("Aborted");
                    try (ResultSet rs = st.executeQuery(query)) {
                        List<String> names = new ArrayList<>();
                        // Column labels are used, so aliases in the SELECT decide the names.
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) names.add(rs.getMetaData().getColumnLabel(i));
                        Schema schema = out.getSchema();
                        // An output with no schema takes one from the query's labels and SQL
                        // types. It is saved in a separate write transaction before any row is
                        // written.
                        if (schema == null || schema.getColumns().isEmpty()) {
                            schema = new Schema();
                            schema.columns = new ArrayList<>();
                            for (int i = 1; i <= names.size(); i++) {
                                schema.columns.add(new SchemaColumn(names.get(i - 1), AbstractSQLDatasetHandler.fromSQLType(rs.getMetaData().getColumnType(i))));
                            }
                            saveSchema(outLoc, schema);
                            out.setSchema(schema);
                        }
                        List<Integer> mapping = new ArrayList<>();
                        for (SchemaColumn col : schema.getColumns()) {
                            // Each schema column maps to the query column of the same name,
                            // ignoring case, and to -1 when there is none, so that column is
                            // written as null. For example, schema [id, Name] and labels [NAME, x]
                            // give mapping [-1, 0].
                            mapping.add(names.stream().map(String::toLowerCase).toList().indexOf(col.name.toLowerCase()));
                        }
                        // A second handler writes the rows while the query's result set stays open
                        // on the first connection.
                        try (DatasetHandler target = DatasetHandlerFactory.build(authCtx, out); DatasetHandler.RowWriter w = target.write(false)) {
                            while (rs.next()) {
                                String[] row = new String[mapping.size()];
                                // JDBC columns are 1-based, hence mapping + 1; every value is
                                // written as a string.
                                for (int i = 0; i < row.length; i++) row[i] = mapping.get(i) >= 0 ? rs.getString(mapping.get(i) + 1) : null;
                                w.write(row);
                                rows++;
                            }
                        }
                    }
                } finally {
                    // Cleared in finally, so a later abort does not cancel a closed statement.
                    statement = null;
                }
                log(activityLog, "Wrote " + rows + " rows into table " + sql.getTableName());
            }
        }

        /**
         * Embeds the rows of the dataset into the knowledge bank: the text of each document is the column
         * {@code params.knowledgeColumn} of the recipe, its metadata the columns {@code params.metadataColumns}
         * (default: all the others). Rows with no text are left out.
         */
        private void embedDataset(SerializedRecipe recipe, AnyLoc in, AnyLoc outLoc, File activityLog) throws Exception {
            RetrievableKnowledge rk;
            // A short read transaction only to load the knowledge bank definition.
            try (Transaction t = transactionService.beginRead()) {
                rk = retrievableKnowledgeDAO.getMandatoryUnsafe(outLoc);
            }
            JsonElement textColumn = recipe.params.get("knowledgeColumn");
            // A missing, null or blank knowledgeColumn fails the activity before the dataset is
            // read.
            if (textColumn == null || textColumn.isJsonNull() || textColumn.getAsString().isBlank()) {
                throw new IllegalArgumentException("The embed_dataset recipe " + recipe.name + " names no text column (params.knowledgeColumn)");
            }
            List<VectorStoreService.StoredDocument> docs = new ArrayList<>();
            try (DatasetHandler h = DatasetHandlerFactory.build(authCtx, dataset(in)); DatasetHandler.RowReader reader = h.read(null)) {
                List<String> columns = reader.columns();
                int textIndex = columns.indexOf(textColumn.getAsString());
                if (textIndex < 0) throw new IllegalArgumentException("The dataset " + in + " has no column " + textColumn.getAsString());
                // metadataColumns from params is used whenever present, even when empty; names
                // that are not in the dataset are ignored below.
                List<String> metadataColumns = recipe.params.has("metadataColumns")
                        ? JSON.parse(recipe.params.get("metadataColumns"), new TypeToken<List<String>>() {})
                        : columns.stream().filter(c -> !c.equals(textColumn.getAsString())).toList();
                for (String[] row = reader.next(); row != null; row = reader.next()) {
                    if (row[textIndex] == null || row[textIndex].isBlank()) continue;
                    VectorStoreService.StoredDocument d = new VectorStoreService.StoredDocument();
                    d.text = row[textIndex];
                    for (String c : metadataColumns) {
                        int i = columns.indexOf(c);
                        if (i >= 0) d.metadata.addProperty(c, row[i]);
                    }
                    // Every document is held in memory until the embedding starts.
                    docs.add(d);
                }
            }
            log(activityLog, "Embedding " + docs.size() + " rows of " + in + " into knowledge bank " + outLoc + " with " + rk.embeddingLLMId);
            // An abort is checked each time the build reports a line, by throwing from the
            // callback.
            vectorStoreService.build_NT(authCtx, rk, docs, line -> {
                if (abortRequested) throw new IllegalStateException("Aborted");
                log(activityLog, line);
            });
            // After a successful build, the knowledge bank is removed from the never-built cache.
            neverBuiltComputablesCacheService.remove(new TaggableObjectsService.TaggableObjectRef(rk));
        }

        private void saveSchema(AnyLoc loc, Schema schema) {
            // Writes as the job's user in its own committed transaction, so the saved schema stays
            // even if writing the rows fails later.
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                Dataset ds = datasetAccessService.getMandatoryUnsafe(loc.projectKey, loc.localId);
                ds.setSchema(schema);
                saveService.save(loc.projectKey, loc.localId, ds.serialize(), authCtx);
                t.commit("Schema of " + loc + " from the query of job " + status.def.id);
            }
        }

        /** Runs the dataset's enabled auto-run data-quality rules on its built data. */
        private void runAutoDataQualityRules(AnyLoc loc, File activityLog) throws Exception {
            Dataset ds = dataset(loc);
            // Returns early unless some rule is both enabled and auto-run; when rules do run, the
            // whole rule list is passed to the launch service.
            if (ds.getDataQualityRuleSet().getRules().stream().noneMatch(r -> r.enabled && r.autoRun)) return;
            String partition = MetricsComputationService.makePartitionFromId(ds.getPartitioningSchema(), "").id();
            DataQualityRulesLaunchService.RunOptions options = new DataQualityRulesLaunchService.RunOptions(
                    new DataQualityRunOrigin.Job(status.def.id), true, false, true, true, true, true);
            FutureResponse<AbstractCheckReport.DataQualityRulesComputationReport> fr = futureService.waitForFinalResponse(
                    dataQualityLaunchService.computeRulesOnSinglePartition(authCtx, ds, ds.getDataQualityRuleSet().getRules(), partition, options));
            // A failure of the rules is only logged and does not fail the activity.
            log(activityLog, "Data-quality rules of " + loc + ": " + (fr.error != null ? "failed, " + fr.error.message : fr.result.outcome));
        }
    }
}
