/*
 * Keeps in memory only which tasks are guessing or training and which sessions wait in each task's
 * queue; everything else lives as files in the task folder, so any thread can read states back. A
 * session first loads the table and writes or reuses a split. startSession then writes
 * session.json and one train_info.json per model before any thread trains, so status reads list
 * the models at once. A task trains one session at a time: the training set holds the task from
 * the start of a direct session or a queue run until its thread ends. startSession, runQueue and
 * pollQueue share the instance lock, so queue contents and queue status change together.
 */
package com.daltetra.dip.analysis.coreservices;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLKernel;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Trains the models of ML tasks through the ML kernel and keeps their files. A training session takes the first rows
 * of the analysis's data as a split ({@code splits/<id>/sample.json}, shared by the sessions of the same data and
 * split settings), and trains one model per enabled algorithm in {@code sessions/<sessionId>/pp1/m<N>/}, one
 * kernel process per model, in a background thread. Sessions started "to the queue" wait until the task's queue
 * is run. Also answers guessing and training states, and runs the post-training computations (explanations).
 */
@Service
public class MLBaseService {
    static DKULogger logger = DKULogger.getLogger("dku.ml.base");

    public enum MLTaskQueueStatus { WAITING, RUNNING }

    @Autowired private AnalysisDataService dataService;
    @Autowired private FutureService futureService;

    /**
     * Tasks whose settings are being guessed; add returns false for a second guess of the same
     * task.
     */
    private final Set<MLTaskLoc> guessing = ConcurrentHashMap.newKeySet();
    /**
     * Tasks with a training thread. An entry is added when a direct session or a queue run starts
     * and removed in the thread's finally block, so a failed run never leaves its task marked.
     */
    private final Set<MLTaskLoc> training = ConcurrentHashMap.newKeySet();
    /**
     * Sessions waiting per task, in the order they were queued; a task's deque and its queueStatus
     * entry are removed together when a run finds the deque empty.
     */
    private final Map<MLTaskLoc, Deque<QueuedSession>> queues = new ConcurrentHashMap<>();
    private final Map<MLTaskLoc, MLTaskQueueStatus> queueStatus = new ConcurrentHashMap<>();

    /**
     * A queued session's id and the work that trains its models.
     */
    private record QueuedSession(String sessionId, Runnable run) {
    }

    /** A model to train in a session: the algorithm and its settings. */
    public record ModelToTrain(String algorithm, JsonObject params) {
    }

    /** What the check before training found: errors stop the training, warnings do not. */
    public static class PreTrainStatus {
        public static class Message {
            public String severity;
            public String message;
        }

        public List<Message> messages = new ArrayList<>();
        /**
         * Set only by error(); warnings never stop training.
         */
        public boolean fatal;

        public void error(String message) {
            add("ERROR", message);
            fatal = true;
        }

        public void warning(String message) {
            add("WARNING", message);
        }

        private void add(String severity, String message) {
            Message m = new Message();
            m.severity = severity;
            m.message = message;
            messages.add(m);
        }

        /** The checks of every task: some rows, an input feature, an enabled algorithm. */
        public static PreTrainStatus common(MLTask task, MemScriptRunner.MemTable table) {
            PreTrainStatus ret = new PreTrainStatus();
            // Each failed check adds its own error. For example, empty data with no enabled
            // algorithm gives two errors and sets fatal.
            if (table.nbRows == 0) ret.error("The data has no rows");
            if (task.preprocessing.per_feature.values().stream().noneMatch(f -> f.role == FeaturePreprocessingParams.Role.INPUT)) {
                ret.error("No input feature is used");
            }
            if (task.modeling.values().stream().noneMatch(a -> a.enabled)) ret.error("No algorithm is enabled");
            return ret;
        }

        public void failIfFatal() {
            if (!fatal) return;
            // Only error messages are joined, for example "Cannot train: The data has no rows; No
            // algorithm is enabled".
            throw ErrorContext.iae("Cannot train: " + String.join("; ", messages.stream().filter(m -> m.severity.equals("ERROR")).map(m -> m.message).toList()));
        }
    }

    public boolean isGuessing(MLTaskLoc loc) {
        return guessing.contains(loc);
    }

    public boolean isTraining(MLTaskLoc loc) {
        return training.contains(loc);
    }

    /** Marks the task as guessing; false when it already is. */
    public boolean startGuessing(MLTaskLoc loc) {
        return guessing.add(loc);
    }

    public void endGuessing(MLTaskLoc loc) {
        guessing.remove(loc);
    }

    public Map<MLTaskLoc, MLTaskQueueStatus> getQueues() {
        // Returns a copy, so callers can iterate over it while queues change.
        return new LinkedHashMap<>(queueStatus);
    }

    public int getQueueLength(MLTaskLoc loc) {
        Deque<QueuedSession> q = queues.get(loc);
        return q == null ? 0 : q.size();
    }

    /** What the kernel needs of a task: its kind, target and input features. */
    public static JsonObject kernelTask(MLTask task) {
        JsonObject ret = new JsonObject();
        ret.addProperty("taskType", task.taskType.name());
        if (task instanceof PredictionMLTask pml) {
            // A null prediction type is written as a JSON null instead of being left out.
            ret.addProperty("predictionType", pml.predictionType == null ? null : pml.predictionType.name());
            ret.addProperty("target", pml.targetVariable);
        }
        JsonArray features = new JsonArray();
        for (Map.Entry<String, FeaturePreprocessingParams> e : task.preprocessing.per_feature.entrySet()) {
            FeaturePreprocessingParams f = e.getValue();
            // Only INPUT features reach the kernel; features with any other role are dropped.
            if (f.role != FeaturePreprocessingParams.Role.INPUT) continue;
            JsonObject o = JSON.toJsonObject(f);
            // state and autoReason are removed from each feature, and the feature's map key is
            // added as name.
            o.remove("state");
            o.remove("autoReason");
            o.addProperty("name", e.getKey());
            features.add(o);
        }
        ret.add("features", features);
        return ret;
    }

    /** Starts a session training one model per enabled algorithm of the task; answers the session id. */
    public String trainStart_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, MLTask task, String name, String description,
                                boolean toQueue) throws Exception {
        List<ModelToTrain> models = new ArrayList<>();
        // Algorithms are taken in the map's iteration order, and that order sets the model folders
        // m1, m2 and so on.
        task.modeling.forEach((algo, s) -> {
            if (s.enabled) models.add(new ModelToTrain(algo, s.params));
        });
        // Checked before any data is read, so a task with nothing enabled costs no read.
        if (models.isEmpty()) throw ErrorContext.iae("No algorithm is enabled in ML task " + loc);
        MemScriptRunner.MemTable table = dataService.getTable_NOTRANSACTION(acp, authCtx, task.splitParams.maxRows).table;
        // The split is written before startSession, so the session file can name it and the
        // training thread can read it.
        return startSession(loc, task, name, description, toQueue, models, writeSplit(loc, table, task.splitParams));
    }

    /** Creates the session and its models, then trains them now or when the queue runs. */
    public synchronized String startSession(MLTaskLoc loc, MLTask task, String name, String description, boolean toQueue,
                                            List<ModelToTrain> models, String splitId) throws IOException {
        // A direct session claims the task's training mark now; a queued one does not, because
        // runQueue claims it when the queue runs. When the task is already training, this fails
        // before writing anything.
        if (!toQueue && !training.add(loc)) throw ErrorContext.iae("ML task " + loc + " is already training");
        try {
            File sessions = new File(FullModelId.getMLTaskFolder(loc), "sessions");
            int next = 1;
            // The next id is one more than the highest existing number, so folders s1 and s3 give
            // s4; with no sessions folder the id is s1.
            for (String s : list(sessions)) next = Math.max(next, Integer.parseInt(s.substring(1)) + 1);
            String sessionId = "s" + next;
            JsonObject session = new JsonObject();
            session.addProperty("sessionId", sessionId);
            session.addProperty("name", name);
            session.addProperty("description", description);
            session.addProperty("splitId", splitId);
            session.addProperty("createdTime", System.currentTimeMillis());
            // session.json is written first, so getSplitId can resolve any model of the session
            // once that model's train info exists.
            writeFile(new File(sessions, sessionId + "/session.json"), session);
            List<FullModelId> ids = new ArrayList<>();
            for (int i = 0; i < models.size(); i++) {
                FullModelId fmi = FullModelId.forAnalysis(loc, sessionId, "pp1", "m" + (i + 1));
                // Each model starts as QUEUED or PENDING, and deleteModels refuses to delete it
                // until training changes that state.
                writeTrainInfo(fmi, task, models.get(i).algorithm(), toQueue ? "QUEUED" : "PENDING", sessionId);
                ids.add(fmi);
            }
            // The runnable is built once, then either run now in its own thread or stored with the
            // queued session.
            Runnable run = () -> trainModels(task, splitId, models, ids);
            if (toQueue) {
                queues.computeIfAbsent(loc, l -> new ArrayDeque<>()).add(new QueuedSession(sessionId, run));
                // putIfAbsent leaves RUNNING in place, so a session queued during a queue run
                // joins that run, whose loop polls until the deque is empty.
                queueStatus.putIfAbsent(loc, MLTaskQueueStatus.WAITING);
            } else {
                startThread(loc, "ml-train-" + loc + "-" + sessionId, run);
            }
            return sessionId;
        } catch (IOException | RuntimeException e) {
            // On failure, only a training mark set by this call is released; files already written
            // stay where they are.
            if (!toQueue) training.remove(loc);
            throw e;
        }
    }

    /** Runs the sessions waiting in the task's queue, one after the other; answers the first one's id, null when none waits. */
    public synchronized String runQueue(MLTaskLoc loc) {
        Deque<QueuedSession> q = queues.get(loc);
        if (q == null || q.isEmpty()) return null;
        // Fails while a direct session of the task is training, and the queue and its WAITING
        // status stay unchanged.
        if (!training.add(loc)) throw ErrorContext.iae("ML task " + loc + " is already training");
        queueStatus.put(loc, MLTaskQueueStatus.RUNNING);
        // The first id is read before the thread starts, because the thread empties the deque.
        String first = q.peek().sessionId();
        startThread(loc, "ml-queue-" + loc, () -> {
            QueuedSession s;
            while ((s = pollQueue(loc)) != null) {
                try {
                    // A failed session is logged, and the loop goes on to the next one.
                    s.run().run();
                } catch (RuntimeException e) {
                    logger.error("Training of session " + s.sessionId() + " of ML task " + loc + " failed", e);
                }
            }
        });
        return first;
    }

    /**
     * Shares the instance lock with startSession, so a session queued at the same moment is either
     * polled here or finds the deque removed and starts a new one with status WAITING.
     */
    private synchronized QueuedSession pollQueue(MLTaskLoc loc) {
        Deque<QueuedSession> q = queues.get(loc);
        QueuedSession s = q == null ? null : q.poll();
        if (s == null) {
            // Removing the deque and its status when empty ends the run; status reads then show no
            // queue for the task.
            queues.remove(loc);
            queueStatus.remove(loc);
        }
        return s;
    }

    private void startThread(MLTaskLoc loc, String name, Runnable run) {
        Thread th = new Thread(() -> {
            try {
                run.run();
            } finally {
                // Runs even when the work throws, so the task can train again.
                training.remove(loc);
            }
        }, name);
        // A daemon thread does not keep the JVM alive, so training in progress stops when the JVM
        // exits.
        th.setDaemon(true);
        th.start();
    }

    private void trainModels(MLTask task, String splitId, List<ModelToTrain> models, List<FullModelId> ids) {
        JsonObject sample;
        try {
            // The split is read once for every model of the session, and all models take their
            // task location from the first model.
            sample = JSON.parseFile(splitFile(ids.get(0).getMLTaskLoc(), splitId), JsonObject.class);
        } catch (IOException | RuntimeException e) {
            logger.error("Cannot read split " + splitId, e);
            // When the split cannot be read, every model is marked FAILED with an end time; an
            // error writing one model's state does not stop the others.
            for (FullModelId fmi : ids) {
                try {
                    JsonObject ti = fmi.getTrainInfo();
                    ti.addProperty("state", "FAILED");
                    ti.addProperty("failure", "Cannot read split " + splitId);
                    ti.addProperty("endTime", System.currentTimeMillis());
                    writeFile(fmi.getModelFile("train_info.json"), ti);
                } catch (IOException | RuntimeException e2) {
                    logger.error("Cannot write the state of " + fmi, e2);
                }
            }
            return;
        }
        for (int i = 0; i < models.size(); i++) {
            FullModelId fmi = ids.get(i);
            try {
                // A model whose folder no longer exists is skipped.
                if (fmi.getModelFolder().isDirectory()) trainModel(task, sample, models.get(i), fmi);
            } catch (IOException e) {
                // A write failure on one model is logged, and the next model still trains.
                logger.error("Cannot write the results of " + fmi, e);
            }
        }
    }

    /** Writes the model's task and its train info, in the given state (and session, unless null). */
    public static void writeTrainInfo(FullModelId fmi, MLTask task, String algorithm, String state, String sessionId) throws IOException {
        JsonObject ti = new JsonObject();
        ti.addProperty("state", state);
        // A null sessionId leaves the key out of the file.
        if (sessionId != null) ti.addProperty("sessionId", sessionId);
        ti.addProperty("algorithm", algorithm);
        ti.addProperty("taskType", task.taskType.name());
        if (task instanceof PredictionMLTask pml) {
            ti.addProperty("predictionType", pml.predictionType.name());
            ti.addProperty("target", pml.targetVariable);
        }
        writeFile(fmi.getModelFile("train_info.json"), ti);
        // train_info.json is written before task.json.
        writeFile(fmi.getModelFile("task.json"), task);
    }

    /** Trains the model on the sample through the kernel, into its folder; answers its train info, DONE or FAILED. */
    public static JsonObject trainModel(MLTask task, JsonObject sample, ModelToTrain model, FullModelId fmi) throws IOException {
        JsonObject ti = fmi.getTrainInfo();
        // RUNNING and the start time are written before the kernel call, so status readers see the
        // model as running while it trains.
        ti.addProperty("state", "RUNNING");
        ti.addProperty("startTime", System.currentTimeMillis());
        writeFile(fmi.getModelFile("train_info.json"), ti);
        JsonObject req = new JsonObject();
        req.addProperty("op", "train");
        req.add("task", kernelTask(task));
        req.addProperty("algorithm", model.algorithm());
        req.add("params", model.params());
        // The split settings, columns and rows sent to the kernel come from the stored sample, not
        // from the task.
        req.add("split", sample.get("split"));
        req.add("columns", sample.get("columns"));
        req.add("rows", sample.get("rows"));
        try {
            JsonObject ret = MLKernel.run(req);
            writeFile(fmi.getModelFile("model.json"), ret.get("model"));
            JsonObject perf = new JsonObject();
            perf.add("metrics", ret.get("metrics"));
            perf.add("trainRows", ret.get("trainRows"));
            perf.add("testRows", ret.get("testRows"));
            writeFile(fmi.getModelFile("perf.json"), perf);
            // coef_path.json and scatter_sample.json are written only when the kernel returns
            // those keys.
            if (ret.has("coefPath")) writeFile(fmi.getModelFile("coef_path.json"), ret.get("coefPath"));
            if (ret.has("scatter")) writeFile(fmi.getModelFile("scatter_sample.json"), ret.get("scatter"));
            ti.addProperty("state", "DONE");
            ti.add("trainRows", ret.get("trainRows"));
            ti.add("testRows", ret.get("testRows"));
        } catch (Exception e) {
            logger.warn("Training of " + fmi + " failed: " + e.getMessage());
            ti.addProperty("state", "FAILED");
            ti.addProperty("failure", e.getMessage());
        }
        ti.addProperty("endTime", System.currentTimeMillis());
        writeFile(fmi.getModelFile("train_info.json"), ti);
        return ti;
    }

    /** Keeps the rows and split settings a session trains on, under an id made of their content. */
    public String writeSplit(MLTaskLoc loc, MemScriptRunner.MemTable table, MLTask.SplitParams splitParams) throws Exception {
        JsonObject sample = new JsonObject();
        sample.add("columns", JSON.gson().toJsonTree(table.columnNames()));
        sample.add("rows", JSON.gson().toJsonTree(table.rows()));
        sample.add("split", JSON.toJsonObject(splitParams));
        String content = JSON.json(sample);
        // The id is the first 12 hex characters of the SHA-1 of the JSON text, so the same
        // columns, rows and split settings always give the same id, and sessions on unchanged data
        // share one file.
        String id = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content.getBytes(StandardCharsets.UTF_8))).substring(0, 12);
        File f = splitFile(loc, id);
        // An existing file with the same id is kept as it is, not written again.
        if (!f.isFile()) {
            Files.createDirectories(f.getParentFile().toPath());
            Files.writeString(f.toPath(), content);
        }
        return id;
    }

    private static File splitFile(MLTaskLoc loc, String splitId) {
        return new File(FullModelId.getMLTaskFolder(loc), "splits/" + splitId + "/sample.json");
    }

    /** The rows a model was trained and tested on: its session's split, or the copy a saved model version keeps. */
    public static JsonObject getModelSample(FullModelId fmi) throws IOException {
        File f;
        // Analysis models read their session's shared split; any other model reads its own
        // sample.json.
        if (fmi.isAnalysisModel()) {
            f = splitFile(fmi.getMLTaskLoc(), getSplitId(fmi));
        } else {
            f = fmi.getModelFile("sample.json");
        }
        // Analysis models end up here after deleteAllSplits.
        if (!f.isFile()) throw new NotFoundException("The data of model " + fmi + " is no longer kept (its split was deleted)");
        return JSON.parseFile(f, JsonObject.class);
    }

    /** The split id of an analysis model's session. */
    public static String getSplitId(FullModelId fmi) throws IOException {
        File session = new File(FullModelId.getMLTaskFolder(fmi.getMLTaskLoc()), "sessions/" + fmi.sessionId + "/session.json");
        return JSON.parseFile(session, JsonObject.class).get("splitId").getAsString();
    }

    /** The models of the task, session by session. */
    public List<FullModelId> listTaskModelIds(MLTaskLoc loc) {
        List<FullModelId> ret = new ArrayList<>();
        File sessions = new File(FullModelId.getMLTaskFolder(loc), "sessions");
        for (String s : list(sessions)) {
            for (String pp : list(new File(sessions, s))) {
                // Walks sessions/<s>/<pp>/<m>; only folders are listed, so session.json files are
                // skipped.
                for (String m : list(new File(sessions, s + "/" + pp))) ret.add(FullModelId.forAnalysis(loc, s, pp, m));
            }
        }
        return ret;
    }

    /** The sub-folders, in the order of their number ({@code s2} before {@code s10}). */
    private static List<String> list(File dir) {
        List<String> ret = new ArrayList<>();
        File[] files = dir.listFiles(File::isDirectory);
        // listFiles returns null for a missing folder, which gives an empty list.
        if (files != null) for (File f : files) ret.add(f.getName());
        // Sorts by the number formed from all the digits in the name, then by the name itself; the
        // "0" prefix makes a name with no digits sort as 0. For example, s2 gives 2 and s10 gives
        // 10, so s2 comes first.
        ret.sort(Comparator.comparingInt((String n) -> Integer.parseInt("0" + n.replaceAll("\\D", ""))).thenComparing(n -> n));
        return ret;
    }

    /** The guessing and training states of the task and the state of each of its models. */
    public JsonObject getMLTaskStatus(MLTaskLoc loc) throws IOException {
        JsonObject ret = new JsonObject();
        ret.addProperty("guessing", isGuessing(loc));
        ret.addProperty("training", isTraining(loc));
        ret.addProperty("queueLength", getQueueLength(loc));
        JsonArray models = new JsonArray();
        for (FullModelId fmi : listTaskModelIds(loc)) {
            JsonObject ti = fmi.getTrainInfo();
            // Models with no train info are left out.
            if (ti == null) continue;
            JsonObject m = new JsonObject();
            m.addProperty("id", fmi.toString());
            // Only these four keys are copied, and only when they are present.
            for (String k : new String[] {"sessionId", "algorithm", "state", "failure"}) {
                if (ti.has(k)) m.add(k, ti.get(k));
            }
            models.add(m);
        }
        ret.add("fullModelIds", models);
        return ret;
    }

    /** Deletes the trained models (not one being trained), and their sessions once empty. */
    public void deleteModels(List<String> fullModelIds) throws IOException {
        for (String id : fullModelIds) {
            FullModelId fmi = FullModelId.parse(id);
            String state = fmi.getTrainInfo().get("state").getAsString();
            // A model that is still queued, pending or running stops the loop with an error;
            // models earlier in the list are already deleted by then.
            if (List.of("PENDING", "RUNNING", "QUEUED").contains(state)) throw ErrorContext.iae("Model " + id + " is being trained");
            FileUtils.deleteDirectory(fmi.getModelFolder());
            if (fmi.isAnalysisModel()) {
                File pp = fmi.getModelFolder().getParentFile();
                // When the pp folder has no model folders left, the whole session folder is
                // deleted, session.json included.
                if (list(pp).isEmpty()) FileUtils.deleteDirectory(pp.getParentFile());
            }
        }
    }

    public void saveModelUserMeta(FullModelId fmi, ModelUserMeta meta) throws IOException {
        fmi.getTrainInfo();
        writeFile(fmi.getModelFile("user_meta.json"), meta);
    }

    /** Deletes the splits that no session uses any more. */
    public void keepOnlyUsedSplits(MLTaskLoc loc) throws IOException {
        Set<String> used = new HashSet<>();
        File sessions = new File(FullModelId.getMLTaskFolder(loc), "sessions");
        // Every session's split id is collected from its session.json before any split is deleted.
        for (String s : list(sessions)) used.add(JSON.parseFile(new File(sessions, s + "/session.json"), JsonObject.class).get("splitId").getAsString());
        File splits = new File(FullModelId.getMLTaskFolder(loc), "splits");
        for (String s : list(splits)) {
            // Deletes each split folder that no session names.
            if (!used.contains(s)) FileUtils.deleteDirectory(new File(splits, s));
        }
    }

    /** Deletes every split of the task (the models then no longer have data for explanations); refused while training or while sessions are queued. */
    public void deleteAllSplits(MLTaskLoc loc) throws IOException {
        if (isTraining(loc) || getQueueLength(loc) > 0) throw ErrorContext.iae("Cannot delete the splits of ML task " + loc + " while it trains or has queued sessions");
        FileUtils.deleteDirectory(new File(FullModelId.getMLTaskFolder(loc), "splits"));
    }

    /** Fails unless the model was trained successfully. */
    public static JsonObject requireTrained(FullModelId fmi) throws IOException {
        JsonObject ti = fmi.getTrainInfo();
        if (!"DONE".equals(ti.get("state").getAsString())) throw ErrorContext.iae("Model " + fmi + " is not trained (" + ti.get("state").getAsString() + ")");
        return ti;
    }

    /**
     * Runs a kernel op on the model and its data in a future; the answer is kept in the model folder as
     * {@code resultFile} and is the future's result.
     */
    public FutureResponse<JsonObject> startModelComputation(AuthCtx authCtx, FullModelId fmi, String op, JsonObject params, String resultFile)
            throws Exception {
        // Checked before the future starts, so an untrained model fails at once instead of inside
        // the future.
        requireTrained(fmi);
        FutureThread<JsonObject> thread = new FutureThread<>(authCtx) {
            private JsonObject result;

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("ml-model-" + op, op + " of model " + fmi);
            }

            @Override
            public void execute() throws Exception {
                JsonObject sample = getModelSample(fmi);
                // The params are copied, so the op, model, task and data added to the request
                // leave the caller's object unchanged; these keys override any key of the same
                // name in params.
                JsonObject req = params == null ? new JsonObject() : params.deepCopy();
                req.addProperty("op", op);
                req.add("model", fmi.parseModelFile("model.json", JsonObject.class));
                req.add("task", kernelTask(fmi.parseModelFile("task.json", MLTask.class)));
                for (String k : new String[] {"columns", "rows", "split"}) req.add(k, sample.get(k));
                result = MLKernel.run(req);
                // Merging happens before the write, so per-feature entries from earlier runs on
                // other features stay in the file.
                mergeByFeature(fmi.getModelFile(resultFile), result);
                writeFile(fmi.getModelFile(resultFile), result);
            }

            @Override
            public JsonObject getResult() {
                return result;
            }
        };
        return futureService.runFuture(thread, 0L, new TypeToken<FutureResponse<JsonObject>>() {});
    }

    /** Keeps, in the new result's lists of per-feature results, those of the features it does not recompute. */
    private static void mergeByFeature(File previous, JsonObject result) throws IOException {
        // A first run has nothing to merge.
        if (!previous.isFile()) return;
        JsonObject old = JSON.parseFile(previous, JsonObject.class);
        for (String key : result.keySet()) {
            // Only keys that hold arrays in both the old and the new result are merged; every
            // other key keeps its new value.
            if (!result.get(key).isJsonArray() || !old.has(key) || !old.get(key).isJsonArray()) continue;
            Set<String> recomputed = new HashSet<>();
            // Features are compared by their JSON text.
            for (JsonElement e : result.getAsJsonArray(key)) recomputed.add(JSON.json(e.getAsJsonObject().get("feature")));
            JsonArray merged = new JsonArray();
            for (JsonElement e : old.getAsJsonArray(key)) {
                // Example: old [{feature: "a"}, {feature: "b"}] and new [{feature: "b"}] give
                // [{feature: "a"}, the new b]. Old entries that are not objects are dropped.
                if (e.isJsonObject() && !recomputed.contains(JSON.json(e.getAsJsonObject().get("feature")))) merged.add(e);
            }
            merged.addAll(result.getAsJsonArray(key));
            result.add(key, merged);
        }
    }

    /** Writes the file whole: a reader sees the old content or the new one, never a part. */
    public static void writeFile(File f, Object o) throws IOException {
        Files.createDirectories(f.getParentFile().toPath());
        // The temporary file sits in the target's folder so the move stays on one file system;
        // ATOMIC_MOVE throws instead of copying when the move cannot be atomic.
        File tmp = new File(f.getParentFile(), "." + f.getName() + ".tmp");
        // A JsonElement is pretty-printed as it is; any other object is serialized first.
        Files.writeString(tmp.toPath(), o instanceof JsonElement e ? JSON.pretty(e) : JSON.pretty(o));
        Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
