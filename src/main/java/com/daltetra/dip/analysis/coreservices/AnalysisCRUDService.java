/*
 * Reads and writes visual analyses and their ML tasks as JSON objects under
 * projects/<key>/analysis, always in the calling thread's transaction. Reads go through
 * TransactionContext.retrieve() and writes through retrieveWrite(), so the caller must already
 * have opened the matching transaction and commits it itself. An analysis or task id is used in a
 * path only after it matches letters, digits and underscores. Any other id reads as absent, and
 * the mandatory getters report that as NotFoundException. Deleting removes the stored tree inside
 * the transaction, and removes the folders of trained models only after commit.
 */
package com.daltetra.dip.analysis.coreservices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The visual analyses of projects, read in the thread's transaction. An analysis is stored as
 * {@code config/projects/<KEY>/analysis/<id>/core_params.json}, its ML tasks as
 * {@code .../analysis/<id>/ml/<mlTaskId>/params.json}; their trained models are under {@code analysis-data/} of the
 * data directory.
 */
@Service
public class AnalysisCRUDService {
    static DKULogger logger = DKULogger.getLogger("dku.analysis.crud");

    @Autowired private DatasetAccessService datasetAccessService;

    /** An ML task, as analysis lists show it. */
    public static class MLTaskHead {
        public String mlTaskId;
        public String name;
        public MLTask.MLTaskType taskType;
        /** For a prediction task, the kind of prediction; null for other tasks. */
        public PredictionMLTask.PredictionType predictionType;
        public MLTask.BackendType backendType;
    }

    /**
     * Runs once after Spring has injected the bean, so the MLTask JSON registration is done before
     * any task is read or written here.
     */
    @PostConstruct
    public void init() {
        MLTask.registerJSON();
    }

    /** The analyses of the project whose input is the dataset (a name or smart name in that project), with no permission check. */
    public List<AnalysisCoreParams.AnalysisListItem> listHeadsUnsafe(String projectKey, String datasetSmartName) {
        // A null dataset means every analysis. The three-argument overload lists them all without
        // calling back here, which ends the delegation between the two overloads.
        if (datasetSmartName == null) return listHeadsUnsafe(projectKey, null, false);
        Transaction t = TransactionContext.retrieve();
        // The given name and each stored input are both resolved against this project before
        // comparing, so two spellings that resolve to the same location match.
        AnyLoc dataset = AnyLoc.resolveSmart(projectKey, datasetSmartName);
        List<AnalysisCoreParams.AnalysisListItem> ret = new ArrayList<>();
        String dir = "projects/" + projectKey + "/analysis";
        for (String id : t.listNames(dir)) {
            // An analysis whose params do not read, or that has no input dataset, is skipped
            // instead of failing the whole list.
            AnalysisCoreParams p = t.readObjectUnsafe(dir + "/" + id + "/core_params.json", AnalysisCoreParams.class);
            if (p == null || p.inputDatasetSmartName == null) continue;
            // The project key and id come from the path, not the JSON, and head() needs both to
            // find the ml folder.
            p.projectKey = projectKey;
            p.id = id;
            if (AnyLoc.resolveSmart(projectKey, p.inputDatasetSmartName).equals(dataset)) {
                ret.add(head(p));
            }
        }
        return ret;
    }

    /** The analyses of the project (of that input dataset only, when one is given), with their ML tasks if asked. */
    public List<AnalysisCoreParams.AnalysisListItem> listHeadsUnsafe(String projectKey, String datasetSmartName, boolean withMLTasks) {
        List<AnalysisCoreParams.AnalysisListItem> ret = new ArrayList<>();
        if (datasetSmartName != null) {
            ret.addAll(listHeadsUnsafe(projectKey, datasetSmartName));
        } else {
            // With no dataset filter, each folder name goes through readCore, so a name that fails
            // the id pattern or has no core_params.json is left out.
            for (String id : TransactionContext.retrieve().listNames(dir(projectKey))) {
                AnalysisCoreParams p = readCore(projectKey, id);
                if (p != null) ret.add(head(p));
            }
        }
        if (withMLTasks) {
            // Task heads are filled in after the filter, costing one folder listing and one read
            // per task for each analysis kept.
            for (AnalysisCoreParams.AnalysisListItem ali : ret) ali.mlTasks = listMLTaskHeads(projectKey, ali.id);
        }
        return ret;
    }

    public AnalysisCoreParams.AnalysisListItem getHeadMandatoryUnsafe(String projectKey, String analysisId, boolean withMLTasks) {
        AnalysisCoreParams.AnalysisListItem ali = head(getCoreMandatoryUnsafe(projectKey, analysisId));
        if (withMLTasks) ali.mlTasks = listMLTaskHeads(projectKey, analysisId);
        return ali;
    }

    /** The list item of the analysis, with its number of ML tasks. */
    private AnalysisCoreParams.AnalysisListItem head(AnalysisCoreParams p) {
        AnalysisCoreParams.AnalysisListItem ali = new AnalysisCoreParams.AnalysisListItem(p);
        // Counts the entries of the ml folder without reading them, so a task whose params.json
        // does not read still counts here, while listMLTaskHeads skips it.
        ali.nbMLTasks = TransactionContext.retrieve().listNames(dir(p.projectKey) + "/" + p.id + "/ml").size();
        return ali;
    }

    private List<MLTaskHead> listMLTaskHeads(String projectKey, String analysisId) {
        List<MLTaskHead> ret = new ArrayList<>();
        for (String mlTaskId : TransactionContext.retrieve().listNames(dir(projectKey) + "/" + analysisId + "/ml")) {
            // getMLTaskOrNull reads the analysis again for each task; a task that is missing or
            // unreadable comes back null and is skipped.
            MLTask task = getMLTaskOrNull(new MLTaskLoc(projectKey, analysisId, mlTaskId));
            if (task == null) continue;
            MLTaskHead h = new MLTaskHead();
            h.mlTaskId = mlTaskId;
            h.name = task.name;
            h.taskType = task.taskType;
            // predictionType stays null for any task that is not a PredictionMLTask.
            if (task instanceof PredictionMLTask pt) h.predictionType = pt.predictionType;
            h.backendType = task.backendType;
            ret.add(h);
        }
        return ret;
    }

    /** Creates an analysis of the dataset (which must exist) in the thread's write transaction; answers its id. */
    public String create(String projectKey, String inputDatasetSmartName, String name) {
        AnyLoc ds = AnyLoc.resolveSmart(projectKey, inputDatasetSmartName);
        // Fails with the dataset service's error before anything is written when the input dataset
        // does not exist; the dataset is looked up in its own project, which may differ from the
        // analysis's project.
        datasetAccessService.getMandatoryUnsafe(ds.projectKey, ds.localId);
        AnalysisCoreParams p = new AnalysisCoreParams();
        p.projectKey = projectKey;
        // Eight random letters and digits, which always pass the id pattern that readCore
        // requires.
        p.id = RandomStringUtils.randomAlphanumeric(8);
        p.name = name;
        p.inputDatasetSmartName = inputDatasetSmartName;
        TransactionContext.retrieveWrite().writeObject(corePath(projectKey, p.id), p);
        return p.id;
    }

    public AnalysisCoreParams getCoreMandatory(String projectKey, String analysisId) {
        // Delegates to the unsafe getter with no further check.
        return getCoreMandatoryUnsafe(projectKey, analysisId);
    }

    public AnalysisCoreParams getCoreMandatoryUnsafe(String projectKey, String analysisId) {
        AnalysisCoreParams p = readCore(projectKey, analysisId);
        // Turns an absent or ill-formed id into NotFoundException, so callers never receive null.
        if (p == null) throw new NotFoundException("Analysis does not exist: " + projectKey + "." + analysisId);
        return p;
    }

    private AnalysisCoreParams readCore(String projectKey, String analysisId) {
        // An id with any character other than a letter, digit or underscore reads as absent, so
        // slashes and dots never reach the storage path.
        if (!analysisId.matches("[A-Za-z0-9_]+")) return null;
        AnalysisCoreParams p = TransactionContext.retrieve().readObjectUnsafe(corePath(projectKey, analysisId), AnalysisCoreParams.class);
        if (p == null) return null;
        // The project key and id are set from where the object was found, not from the stored
        // JSON.
        p.projectKey = projectKey;
        p.id = analysisId;
        return p;
    }

    /** Saves the settings of an existing analysis; the input dataset is kept unless {@code allowInputChange}. */
    public void saveCore(AnalysisCoreParams acp, boolean allowInputChange) {
        // The analysis must already exist; this throws NotFoundException instead of creating one.
        AnalysisCoreParams old = getCoreMandatoryUnsafe(acp.projectKey, acp.id);
        // Without allowInputChange, any input the caller set is replaced by the stored one before
        // writing.
        if (!allowInputChange) acp.inputDatasetSmartName = old.inputDatasetSmartName;
        TransactionContext.retrieveWrite().writeObject(corePath(acp.projectKey, acp.id), acp);
    }

    /** Deletes the analysis, its ML tasks and, once committed, their trained models. */
    public void delete(String projectKey, String analysisId) {
        // Checks that the analysis exists first, so a missing one fails with NotFoundException
        // instead of quietly deleting nothing.
        getCoreMandatoryUnsafe(projectKey, analysisId);
        RWTransaction t = TransactionContext.retrieveWrite();
        deleteTree(t, dir(projectKey) + "/" + analysisId);
        File data = ApplicationConfigurator.getFile("analysis-data", projectKey, analysisId);
        // The data folder is removed only after commit, so a delete that is rolled back keeps its
        // trained models; deleteQuietly ignores a folder that does not exist.
        t.afterCommit(() -> FileUtils.deleteQuietly(data));
    }

    public MLTask getMLTask(MLTaskLoc loc) {
        MLTask task = getMLTaskOrNull(loc);
        if (task == null) throw new NotFoundException("ML task does not exist: " + loc);
        return task;
    }

    private MLTask getMLTaskOrNull(MLTaskLoc loc) {
        // Both ids are checked against the pattern, and a task whose analysis does not exist also
        // reads as null.
        if (!loc.mlTaskId.matches("[A-Za-z0-9_]+") || readCore(loc.analysisProjectKey, loc.analysisId) == null) return null;
        return TransactionContext.retrieve().readObjectUnsafe(mlTaskPath(loc), MLTask.class);
    }

    /** Saves the task's settings; with {@code mustExist} the task must be there already. */
    public void saveMLTask(MLTaskLoc loc, MLTask task, boolean mustExist) {
        // Throws NotFoundException when the analysis is missing, and, with mustExist, when the
        // task is missing, in both cases before anything is written.
        getCoreMandatoryUnsafe(loc.analysisProjectKey, loc.analysisId);
        if (mustExist) getMLTask(loc);
        TransactionContext.retrieveWrite().writeObject(mlTaskPath(loc), task);
    }

    /** Adds the task to the analysis; answers its id. */
    public String createMLTask(String projectKey, String analysisId, MLTask task) {
        String id = RandomStringUtils.randomAlphanumeric(8);
        // mustExist is false because no task file exists yet for the new id.
        saveMLTask(new MLTaskLoc(projectKey, analysisId, id), task, false);
        return id;
    }

    /** Deletes the task and, once committed, its trained models. */
    public void deleteMLTask(String projectKey, String analysisId, String mlTaskId) {
        MLTaskLoc loc = new MLTaskLoc(projectKey, analysisId, mlTaskId);
        // Throws NotFoundException for a missing task before the write transaction is taken.
        getMLTask(loc);
        RWTransaction t = TransactionContext.retrieveWrite();
        deleteTree(t, dir(projectKey) + "/" + analysisId + "/ml/" + mlTaskId);
        File data = FullModelId.getMLTaskFolder(loc);
        // As in delete, the model files go only after commit.
        t.afterCommit(() -> FileUtils.deleteQuietly(data));
    }

    private static void deleteTree(RWTransaction t, String path) {
        // A path that reads as a string is taken as a file and deleted; any other path is treated
        // as a folder and each child is deleted recursively. A path with no children deletes
        // nothing.
        if (t.readStringUnsafe(path) != null) {
            t.delete(path);
            return;
        }
        for (String name : t.listNames(path)) deleteTree(t, path + "/" + name);
    }

    private static String dir(String projectKey) {
        return "projects/" + projectKey + "/analysis";
    }

    private static String corePath(String projectKey, String analysisId) {
        return dir(projectKey) + "/" + analysisId + "/core_params.json";
    }

    private static String mlTaskPath(MLTaskLoc loc) {
        return dir(loc.analysisProjectKey) + "/" + loc.analysisId + "/ml/" + loc.mlTaskId + "/params.json";
    }
}
