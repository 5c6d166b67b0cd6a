/*
 * Reads and writes store settings through the DAO in the thread's transaction, and reads and
 * deletes evaluations directly in each store's folder under the data directory. An evaluation
 * exists only when its folder holds the evaluation file, so listing, lookup and details all test
 * for that file first. Deleting a store removes its settings at once but removes its folder only
 * after the write transaction commits, so a deletion that is rolled back keeps the evaluations.
 */
package com.daltetra.dip.mec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.server.services.dataquality.AbstractCheckReport;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The model evaluation stores of projects (read and written in the thread's transaction) and their evaluations,
 * each a folder {@code model_evaluation_stores/<KEY>/<storeId>/<evaluationId>/} with {@code model_evaluation.json}.
 */
@Service
public class ModelEvaluationStoresCRUDService {
    static DKULogger logger = DKULogger.getLogger("dku.mes.crud");

    /**
     * A folder counts as an evaluation only when it holds this file.
     */
    public static final String EVALUATION_FILE = "model_evaluation.json";
    /**
     * Optional; getEvaluationDetails reads it only when it is present.
     */
    public static final String CHECKS_REPORT_FILE = "checks_report.json";

    @Autowired private ModelEvaluationStoresDAO dao;

    public List<ModelEvaluationStore> listUnsafe(String projectKey) {
        return dao.listUnsafe(projectKey);
    }

    public ModelEvaluationStore getOrNull(String projectKey, String id) {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public ModelEvaluationStore getOrNullUnsafe(String projectKey, String id) {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public ModelEvaluationStore getMandatory(String projectKey, String id) {
        return dao.getMandatory(projectKey, id);
    }

    public ModelEvaluationStore getMandatoryUnsafe(String projectKey, String id) {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    /** Stores the store; unless silent, tags it with the transaction's user (its creation too when new). */
    public void save(ModelEvaluationStore mes, boolean isNew, boolean silent) {
        // A write transaction must be open on the thread. Its user, not the caller, goes into the
        // tags.
        RWTransaction t = TransactionContext.retrieveWrite();
        if (!silent) {
            // With no user in the transaction, the tags carry a null login.
            String login = t.getUser() == null ? null : t.getUser().getIdentifier();
            // A store without a version tag gets 1, and one at version 4 gets 5.
            long version = mes.versionTag == null ? 1 : mes.versionTag.versionNumber + 1;
            mes.versionTag = new VersionTag(login, System.currentTimeMillis(), version);
            // Unlike a comparison's touch, a store that is not new keeps its creation tag as it
            // is, even when it is missing.
            if (isNew) mes.creationTag = new VersionTag(login);
        }
        dao.save(mes);
    }

    /** A store id free in the project: the given one (invalid characters as {@code _}), or it with {@code _2}, {@code _3}... */
    public String transmogrifyName(String projectKey, String name) {
        StringTransmogrifier st = new StringTransmogrifier();
        dao.listUnsafe(projectKey).forEach(m -> st.addAlreadyTransmogrified(m.id));
        // Characters are replaced before de-duplication against the ids of existing stores, so "my
        // store" gives "my_store".
        return st.transmogrify(name.replaceAll("[^A-Za-z0-9_]", "_"));
    }

    /** Deletes the store; its evaluations go with it once the transaction is committed. The options are not used. */
    public void performDeletion(AuthCtx authCtx, String projectKey, String id, DeletionOptions options) {
        // A missing store fails here, before anything is deleted.
        dao.getMandatory(projectKey, id);
        dao.delete(projectKey, id);
        File folder = getStoreFolder(projectKey, id);
        // deleteQuietly swallows any error, so a folder that cannot be removed on commit is not
        // reported.
        TransactionContext.retrieveWrite().afterCommit(() -> FileUtils.deleteQuietly(folder));
        logger.info("Model evaluation store " + projectKey + "." + id + " deleted by " + authCtx);
    }

    public static File getStoreFolder(String projectKey, String mesId) {
        return ApplicationConfigurator.getFile("model_evaluation_stores", projectKey, mesId);
    }

    /** The evaluations of the store, oldest first. */
    public List<AbstractModelEvaluation> listEvaluations(String projectKey, String mesId) throws IOException {
        List<AbstractModelEvaluation> ret = new ArrayList<>();
        // listFiles gives null when the store folder is missing or cannot be read, and that gives
        // an empty list.
        File[] dirs = getStoreFolder(projectKey, mesId).listFiles(File::isDirectory);
        if (dirs == null) return ret;
        for (File d : dirs) {
            FullModelEvaluationId id = new FullModelEvaluationId(projectKey, mesId, d.getName());
            // Folders without the evaluation file are skipped.
            if (id.checkEvaluationFileExists(EVALUATION_FILE)) ret.add(id.getModelEvaluation());
        }
        // Ties in creation time are broken by evaluation id, so the order is stable: "b" and "a"
        // created in the same millisecond list as "a", then "b".
        ret.sort(Comparator.comparingLong((AbstractModelEvaluation me) -> me.created).thenComparing(me -> me.ref.evaluationId));
        return ret;
    }

    /** The id of the most recent evaluation of the store, null when it has none. */
    public String getLatestEvaluationId(String projectKey, String mesId) throws IOException {
        List<AbstractModelEvaluation> l = listEvaluations(projectKey, mesId);
        // The last entry of the oldest-first list, which is the latest by creation time, with the
        // id breaking ties.
        return l.isEmpty() ? null : l.get(l.size() - 1).ref.evaluationId;
    }

    /** The evaluation of the store, which must exist. */
    public AbstractModelEvaluation getEvaluation(ModelEvaluationStore mes, String evaluationId) throws IOException {
        FullModelEvaluationId id = new FullModelEvaluationId(mes.projectKey, mes.id, evaluationId);
        // A null id, or one containing "/" or "..", counts as not found, the same as a missing
        // evaluation file.
        if (evaluationId == null || evaluationId.contains("/") || evaluationId.contains("..") || !id.checkEvaluationFileExists(EVALUATION_FILE)) {
            throw new NotFoundException("Evaluation " + evaluationId + " does not exist in model evaluation store " + mes.projectKey + "." + mes.id);
        }
        return id.getModelEvaluation();
    }

    /** An evaluation, whether it has a scored sample, and the report of the last checks run on it. */
    public static class AbstractModelEvaluationDetails {
        public AbstractModelEvaluation evaluation;
        public boolean hasSample;
        public AbstractCheckReport.MetricsCheckReport checksReport;
    }

    /**
     * hasSample and checksReport come from the evaluation's folder; checksReport stays null when
     * there is no report file.
     */
    public AbstractModelEvaluationDetails getEvaluationDetails(ModelEvaluationStore mes, String evaluationId) throws IOException {
        AbstractModelEvaluationDetails ret = new AbstractModelEvaluationDetails();
        ret.evaluation = getEvaluation(mes, evaluationId);
        FullModelEvaluationId id = ret.evaluation.ref.toFullId();
        // Only checks that the sample file exists; the sample is not read.
        ret.hasSample = id.checkEvaluationFileExists(FullModelEvaluationId.SAMPLE_FILE);
        if (id.checkEvaluationFileExists(CHECKS_REPORT_FILE)) {
            ret.checksReport = id.parseEvaluationFile(CHECKS_REPORT_FILE, AbstractCheckReport.MetricsCheckReport.class);
        }
        return ret;
    }

    /** Deletes the evaluations of the store; all must exist, else none is deleted. */
    public void deleteEvaluations(ModelEvaluationStore mes, List<String> evaluationIds) throws IOException {
        // Every id is looked up before the loop below. An error while deleting still leaves the
        // evaluations deleted before it gone.
        for (String id : evaluationIds) getEvaluation(mes, id);
        for (String id : evaluationIds) {
            // Removes the whole folder, sample and checks report included, at once rather than on
            // commit. For a duplicate id, deleteDirectory finds the folder already gone and
            // returns.
            FileUtils.deleteDirectory(new FullModelEvaluationId(mes.projectKey, mes.id, id).getMainFolder());
            logger.info("Deleted evaluation " + id + " of " + mes.projectKey + "." + mes.id);
        }
    }
}
