/*
 * Drives clustering ML tasks. It reads the analysis's table outside any transaction, guesses
 * features and algorithms with MLTaskGuesser, and only then opens a short write transaction as the
 * logged-in user to store the task. MLBaseService keeps the guessing and training state, the
 * queues and the model files. This service adds the k-means check and the silhouette snippets, and
 * its _NT methods open their own transactions where they need one.
 */
package com.daltetra.dip.analysis.coreservices;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.ml.MLTaskGuesser;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.clustering.guess.ClusteringGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.JsonObject;

/**
 * Clustering ML tasks: creation with a guess of their settings from the analysis's data, re-guess, the check before
 * training, training sessions and model snippets.
 */
@Service
public class ClusteringService {
    @Autowired private TransactionService transactionService;
    @Autowired private AnalysisCRUDService analysisCRUDService;
    @Autowired private AnalysisDataService dataService;
    @Autowired private MLBaseService mlBaseService;

    public String createAndGuess_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTask.BackendType backendType, MLSparkParams sparkParams,
                                    ClusteringGuessPolicy policy) throws Exception {
        // The data is read before the write transaction begins, so the slow read holds no
        // transaction.
        MemScriptRunner.MemTable table = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx).table;
        ClusteringMLTask task = new ClusteringMLTask();
        task.backendType = backendType;
        task.sparkParams = sparkParams;
        MLTaskGuesser.guessFeatures(task, table, false);
        MLTaskGuesser.guessModeling(task, table, policy);
        // The name carries the policy, for example "Clustering (KMEANS)".
        task.name = "Clustering (" + policy + ")";
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            String id = analysisCRUDService.createMLTask(acp.projectKey, acp.id, task);
            // Returning inside the try commits first; an exception before the commit closes the
            // transaction without committing.
            t.commit("Created clustering ML task in analysis " + acp.id);
            return id;
        }
    }

    /** Guesses the features (but those a user modified) and the algorithms again from the data. */
    public ClusteringMLTask reguess_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, ClusteringMLTask task) throws Exception {
        // startGuessing refuses a second concurrent guess of the same task, and the finally block
        // always clears the mark, even when guessing or saving fails.
        if (!mlBaseService.startGuessing(loc)) throw ErrorContext.iae("ML task " + loc + " is already guessing");
        try {
            MemScriptRunner.MemTable table = dataService.getCachedUnfiltered_NOTRANSACTION(acp, authCtx).table;
            MLTaskGuesser.guessFeatures(task, table, true);
            ClusteringGuessPolicy policy;
            try {
                // valueOf throws a RuntimeException for a null or unknown name, so a task whose
                // guessPolicy is null or not a ClusteringGuessPolicy constant is guessed again
                // with KMEANS.
                policy = ClusteringGuessPolicy.valueOf(task.guessPolicy);
            } catch (RuntimeException e) {
                policy = ClusteringGuessPolicy.KMEANS;
            }
            MLTaskGuesser.guessModeling(task, table, policy);
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // mustExist is true, so a task deleted in the meantime fails with
                // NotFoundException instead of being recreated.
                analysisCRUDService.saveMLTask(loc, task, true);
                t.commit("Re-guessed ML task " + loc);
            }
            return task;
        } finally {
            mlBaseService.endGuessing(loc);
        }
    }

    public JsonObject getMLTaskStatus_NT(MLTaskLoc loc) throws IOException {
        return mlBaseService.getMLTaskStatus(loc);
    }

    /** The checks of every task, and a warning when a k-means asks for more clusters than there are rows. */
    public MLBaseService.PreTrainStatus getPreTrainStatus_NT(MLTaskLoc loc, AuthCtx authCtx) throws Exception {
        AnalysisCoreParams acp;
        MLTask task;
        // The read transaction closes before the data is loaded, so only the settings are read
        // inside it.
        try (Transaction t = transactionService.beginRead()) {
            acp = analysisCRUDService.getCoreMandatory(loc.analysisProjectKey, loc.analysisId);
            task = analysisCRUDService.getMLTask(loc);
        }
        // Reads as many rows as training will use, so the checks see the same rows the split would
        // get.
        MemScriptRunner.MemTable table = dataService.getTable_NOTRANSACTION(acp, authCtx, task.splitParams.maxRows).table;
        MLBaseService.PreTrainStatus ret = MLBaseService.PreTrainStatus.common(task, table);
        MLTask.AlgorithmSettings km = task.modeling.get("KMEANS");
        // Example: k = 10 with 6 rows gives a warning, while k equal to the row count does not. A
        // warning does not set fatal, so training can still start.
        if (km != null && km.enabled && km.params.has("k") && km.params.get("k").getAsInt() > table.nbRows) {
            ret.warning("K-means asks for " + km.params.get("k").getAsInt() + " clusters but the data has " + table.nbRows + " rows");
        }
        return ret;
    }

    public String trainStart_NT(AuthCtx authCtx, AnalysisCoreParams acp, MLTaskLoc loc, ClusteringMLTask task, String name, String description,
                                boolean runQueue) throws Exception {
        // Fatal checks throw before any session files are written.
        getPreTrainStatus_NT(loc, authCtx).failIfFatal();
        return mlBaseService.trainStart_NT(authCtx, acp, loc, task, name, description, runQueue);
    }

    public String trainQueue(AnalysisCoreParams acp, MLTaskLoc loc) {
        // acp is not used; the queue is run by task location alone.
        return mlBaseService.runQueue(loc);
    }

    public Map<String, JsonObject> getSnippets_NT(List<FullModelId> ids) throws IOException {
        Map<String, JsonObject> ret = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order of the given ids, and each key is the string form of
        // its model id.
        for (FullModelId fmi : ids) ret.put(fmi.toString(), PredictionResultsReader.makeSnippet(fmi, "SILHOUETTE"));
        return ret;
    }
}
